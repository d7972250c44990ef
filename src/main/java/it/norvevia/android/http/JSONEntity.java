/*
 * Wraps a Gson JSON tree as an HTTP request body. The tree is turned into bytes once, in the
 * constructor, and every later read returns those same bytes, so the body can be read more than
 * once.
 */
package it.norvevia.android.http;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * HTTP entity holding a JSON body.
 * 
 */
public class JSONEntity extends AbstractHttpEntity {

	/**
	 * Fixed at construction, so the length, the stream and writeTo always describe the same body.
	 */
	protected final byte[] content;
	private Gson gson;

	public JSONEntity(JsonElement obj) {
		super();
		gson = new GsonBuilder().create();
		if (obj == null) {
			throw new IllegalArgumentException("JSON must be not null");
		}
		content = gson.toJson(obj).getBytes();
		setContentType("application/json; charset=UTF-8");
	}

	@Override
	public InputStream getContent() throws IOException, IllegalStateException {
		// Each call returns a fresh stream that starts at byte zero, which is what allows
		// isRepeatable to return true.
		return new ByteArrayInputStream(this.content);
	}

	@Override
	public long getContentLength() {
		return this.content.length;
	}

	@Override
	public boolean isRepeatable() {
		return true;
	}

	@Override
	public boolean isStreaming() {
		return false;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		if (outstream == null) {
			throw new IllegalArgumentException("Output stream must be non null");
		}
		outstream.write(this.content);
		outstream.flush();
	}

}
