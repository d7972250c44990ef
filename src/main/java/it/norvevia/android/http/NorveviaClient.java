/*
 * Builds and sends every request to the remote catalog web service through one shared instance
 * obtained from getInstance. init must run first: it posts device and install details to the
 * session endpoint and, once the handler reports a session ID, stores the ID and sets the
 * initialized flag. Every later call embeds that stored ID. GET calls put it in the URL path,
 * while POST calls put it in the SessionID field of a JSON body that a create...Body helper builds
 * and JSONEntity wraps. Replies go straight to the caller's handler, and only the autocomplete
 * call uses the synchronous client.
 */
package it.norvevia.android.http;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;

import it.norvevia.android.CryptoUtil;
import it.norvevia.android.MainActivity;
import it.norvevia.android.Util;
import it.norvevia.android.handlers.SessionHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;

/**
 * L'insieme dei servizi norvevia
 *
 */
public class NorveviaClient implements INorveviaClient {
	/**
	 * Milliseconds, used for both timeout settings on both clients.
	 */
	private static final int TIMEOUT = 30000;

	public interface InitCompleteListener {
		void initDone();

		void initFailed();
	}

	/**
	 * Passed as the content type argument of every post in this class; each JSONEntity already
	 * sets application/json on itself.
	 */
	private static final String CONTENT_TYPE_JSON = null;

	/**
	 * Created on the first getInstance call; its session ID and flag are then seen by every
	 * caller.
	 */
	private static NorveviaClient instance;
	/**
	 * Set only through setSessionID, either by init's success path or directly by callers. Until
	 * then it is null, and the URL builders concatenate it as the text null.
	 */
	private String mSessionID;

	/**
	 * Read once when the class loads, and the norvevia.base_url system property overrides the
	 * default. Every path constant is appended to it directly, so it must end with a slash.
	 */
	private static final String BASE_URL = System.getProperty("norvevia.base_url", "http://ws.catalog-service.example/");
	/**
	 * SystemService
	 */
	private static final String SESSION_INIT = "SystemService.svc/SessionInit";
	private static final String PHRASE_SUGGESTER = "SystemService.svc/PhraseSuggesterEasy";

	/**
	 * Category Service
	 */
	private static final String GET_MACRO_CATEGORIES = "categoryservice.svc/GetMacroCategories/";
	/**
	 * Paths ending in a slash are completed with the session ID and further path segments. The
	 * others are POST targets that carry their data in a JSON body.
	 */
	private static final String GET_CATEGORIES = "categoryservice.svc/GetCategories/";
	private static final String GET_CATEGORY_GUIDE = "CategoryService.svc/GetCategoryGuide/";

	/**
	 * OfferService
	 */
	private static final String GET_OFFERS = "OfferService.svc/GetOffers";
	private static final String GET_OFFERS_PRE_SEARCH = "OfferService.svc/GetOffersPreSearch";
	private static final String GET_OFFERS_SEARCH = "OfferService.svc/GetOffersSearch";

	/**
	 * Answer service
	 */
	private static final String GET_QUESTION_LIST = "AnswerService.svc/GetQuestionList";
	private static final String GET_QUESTION_COMPLETE = "AnswerService.svc/GetQuestionComplete";
	private static final String QUESTION_INSERT = "AnswerService.svc/QuestionInsert";
	private static final String ANSWER_INSERT = "AnswerService.svc/AnswerInsert";
	private static final String GET_QUESTION_LIST_BY_USER = "AnswerService.svc/GetQuestionListByUserId/";

	/**
	 * Chiavi dei campi JSON
	 */

	private static final String QUESTION_ID = "QuestionID";
	/**
	 * Keys shared by several body builders, so changing one renames that field in every request
	 * that uses it.
	 */
	private static final String DESCRIPTION = "Description";
	private static final String SESSION_ID = "SessionID";
	private static final String SORT = "Sort";
	private static final String FILTER_BRANDS = "FilterBrands";
	private static final String FILTER_PRICE_MAX = "FilterPriceMax";
	private static final String FILTER_PRICE_MIN = "FilterPriceMin";
	private static final String FILTER_KEYPHRASE = "FilterKeyphrase";
	private static final String CATEGORY_ID = "CategoryID";
	private static final String SUBSET_OFFSET = "SubsetOffset";
	private static final String SUBSET_ROW_COUNT = "SubsetRowCount";
	private static final String USER_NAME = "UserName";
	private static final String USER_EMAIL = "UserEmail";
	private static final String TITLE = "Title";

	private AsyncHttpClient mAsyncClient;
	private SyncHttpClient mSyncClient;
	/**
	 * Set true only when the session handler reports a non-null ID, set false when it reports
	 * null, and read through isInited.
	 */
	private boolean isInitialized = false;

	/**
	 * Private so that instances come only from getInstance; both clients get URL encoding and the
	 * same timeouts.
	 */
	private NorveviaClient() {
		mAsyncClient = new AsyncHttpClient();
		mAsyncClient.setURLEncodingEnabled(true);

		mSyncClient = new SyncHttpClient();
		mSyncClient.setURLEncodingEnabled(true);

		mAsyncClient.setResponseTimeout(TIMEOUT);
		mAsyncClient.setTimeout(TIMEOUT);

		mSyncClient.setResponseTimeout(TIMEOUT);
		mSyncClient.setTimeout(TIMEOUT);
	}

	@Override
	public boolean isInited(){
		return isInitialized;
	}
	
	@SuppressLint("NewApi")
	public void init(final Context context, final InitCompleteListener listener){
		PackageInfo packageInfo;

		try {
			packageInfo = context.getPackageManager().getPackageInfo(Util.APP_PACKAGE_NAME, 0);
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(Util.APP_PACKAGE_NAME, 0);
			long installDateMillis;

			// Devices newer than FROYO report the first install time directly; older ones fall
			// back to the last modified time of the APK file.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
				installDateMillis = packageInfo.firstInstallTime;
			else{
				File apk = new File(appInfo.sourceDir);
				installDateMillis = apk.lastModified();
			}

			// The install date is sent as day, month and four-digit year separated by slashes,
			// formatted in the device's default locale.
			SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

			String installDate = format.format(new Date(installDateMillis));
			String appVersion = packageInfo.versionName;
			String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
			String osVersion = Build.VERSION.RELEASE;
			String uniqueID = getUniqueId(context);

			JsonObject body = new JsonObject();
			body.addProperty("AppInstallDate", installDate);
			// The install ID is sent as the four-letter text null, not as a JSON null.
			body.addProperty("AppInstallId", "null");
			body.addProperty("AppVersionCode", appVersion);
			body.addProperty("DeviceId", uniqueID);
			body.addProperty("DeviceName", deviceName);
			body.addProperty("DeviceOSVersion", osVersion);


			String url = BASE_URL + SESSION_INIT;
			HttpEntity entity = new JSONEntity(body);

			// The context must be a MainActivity because its fragment manager is handed to the
			// handler. Any other Context throws ClassCastException here, before the request is
			// sent.
			SessionHandler handler = new SessionHandler(context.getApplicationContext(), ((MainActivity)context).getSupportFragmentManager());
			handler.setSessionInitedListener(new SessionHandler.OnSessionInited() {
				@Override
				public void sessionInited(String sessionID) {
					// On success the ID and flag are set before initDone runs, so the listener can
					// already make session calls. On failure initFailed runs first and the flag is
					// cleared afterwards.
					if(sessionID != null){
						setSessionID(sessionID);
						isInitialized = true;
						listener.initDone();
					}else{
						listener.initFailed();
						isInitialized = false;
					}
				}
			});

			mAsyncClient.post(context, url, entity, CONTENT_TYPE_JSON, handler);

		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the error is only logged: no request is sent and
			// neither listener method is called.
			Log.e("Norvevia", "Exception: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Tries four sources in turn and stops at the first non-null result: the telephony device ID,
	 * the Wi-Fi MAC, the Bluetooth address, then ANDROID_ID. Whatever is found, or null if every
	 * source fails, passes through CryptoUtil.encrypt and is sent as DeviceId.
	 */
	private static String getUniqueId(Context context){
		String uniqueID = null;               

		/** recupero l'IMEI, funziona solo per i cellulari */
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		uniqueID = tm.getDeviceId();

		/** Cerco di recuperare l'indirizzo MAC del wifi */
		if(uniqueID == null){
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// Wi-Fi is switched back off after reading the MAC only if it was off when the method
			// started, so the user's setting is left as it was found.
			boolean wasEnabled = wifiManager.isWifiEnabled();

			if(!wasEnabled)
				wifiManager.setWifiEnabled(true);

			WifiInfo connectionInfo= wifiManager.getConnectionInfo();
			uniqueID = connectionInfo!=null? connectionInfo.getMacAddress(): null;

			if(!wasEnabled)
				wifiManager.setWifiEnabled(false);
		}

		/** Cerco di recuperare il MAC address del bluetooth */
		if(uniqueID == null){
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			uniqueID = btAdapter!=null? btAdapter.getAddress(): null;
		}

		/** uso l'ID android come ultima spiaggia */
		if(uniqueID == null){
			uniqueID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 

			/** scarto gli id android condivisi da piu' device */
			if("287a676592dc7b0d".equals(uniqueID) || "9774d56d682e549c".equals(uniqueID))
				uniqueID = null;
		}

		return CryptoUtil.encrypt(uniqueID);
	}

	/**
	 * Builds the instance on the first call and returns that same object on every later call.
	 */
	public static NorveviaClient getInstance(){
		if(instance == null)
			instance = new NorveviaClient();

		return instance;
	}

	@Override
	public void getListaMacroCategorie(ResponseHandlerInterface functionCallback){
		// With session abc, the URL is BASE_URL followed by
		// categoryservice.svc/GetMacroCategories/abc.
		String url = GET_MACRO_CATEGORIES + getSessionID();
		url = BASE_URL + url;

		mAsyncClient.get(url, functionCallback);

	}

	@Override
	public void getListaCategorie(final String macroCategoria, ResponseHandlerInterface functionCallback){
		// With session abc and macroCategoria 7, the URL ends in GetCategories/abc/7.
		// macroCategoria is not checked, so a null value appends the text null.
		String url = GET_CATEGORIES + getSessionID() + "/";

		url += macroCategoria;
		url = BASE_URL + url;

		mAsyncClient.get(url, functionCallback);
	}

	@Override
	public void getListaOfferte(Context context, String macroCategoria, SearchFilter filter, Integer startSubset, Integer subsetRowCount, ResponseHandlerInterface functionCallback) throws IllegalArgumentException{
		// createSearchBody takes int parameters, so startSubset and subsetRowCount are unboxed
		// here and a null value throws NullPointerException.
		JsonElement body = createSearchBody(macroCategoria, filter, startSubset, subsetRowCount);
		HttpEntity entity = new JSONEntity(body);

		String url = BASE_URL + GET_OFFERS;

		mAsyncClient.post(context, url , entity, CONTENT_TYPE_JSON, functionCallback);
	}

	@Override
	public void preSearch(Context context, String keyphrase, ResponseHandlerInterface functionCallback){
		JsonElement body = createPreSearchBody(keyphrase);
		HttpEntity entity = new JSONEntity(body);

		String url = BASE_URL + GET_OFFERS_PRE_SEARCH;

		mAsyncClient.post(context, url , entity, CONTENT_TYPE_JSON, functionCallback);

	}

	@Override
	public void search(Context context, String categoryID, SearchFilter filter, Integer startSubset, Integer subsetRowCount, ResponseHandlerInterface functionCallback){
		// Builds the same body as getListaOfferte, with categoryID filling the CategoryID field.
		JsonElement body = createSearchBody(categoryID, filter, startSubset, subsetRowCount);

		HttpEntity entity = new JSONEntity(body);

		String url = BASE_URL + GET_OFFERS_SEARCH;

		mAsyncClient.post(context, url , entity, CONTENT_TYPE_JSON, functionCallback);
	}

	public void setSessionID(String sessionID) {
		this.mSessionID = sessionID;
	}

	public String getSessionID() {
		return mSessionID;
	}

	// JSON body

	protected JsonElement createPreSearchBody(String keyphrase) {
		// The pre-search body holds only the session and the phrase; Gson stores a null keyphrase
		// as a JSON null.
		JsonObject result = new JsonObject();
		result.addProperty(SESSION_ID, getSessionID());
		result.addProperty(FILTER_KEYPHRASE, keyphrase);

		return result;
	}

	protected JsonElement createGetQuestionListBody(String categoryID, int subsetOffset, int subsetRowCount) {
		JsonObject result = new JsonObject();
		result.addProperty(SESSION_ID, getSessionID());
		result.addProperty(CATEGORY_ID, categoryID);
		result.addProperty(SUBSET_OFFSET, subsetOffset);
		result.addProperty(SUBSET_ROW_COUNT, subsetRowCount);

		return result;
	}

	/**
	 * Filter fields are added only when a filter is given. Brands are added only if the list is
	 * non-null and the keyphrase only if it is non-null, while both prices and the sort are always
	 * added. Without a filter, only SessionID, CategoryID, SubsetOffset and SubsetRowCount are
	 * sent.
	 */
	protected JsonElement createSearchBody(String categoryID, SearchFilter filter, int startSubset, int subsetRowCount) {
		JsonObject result = new JsonObject();
		result.addProperty(SESSION_ID, getSessionID());
		result.addProperty(CATEGORY_ID, categoryID);

		// For example, brands A and B with a null query, prices 0 and sort 0 give FilterBrands
		// ["A","B"], FilterPriceMax 0, FilterPriceMin 0 and Sort 0, with no FilterKeyphrase field.
		if (filter != null) {
			List<String> brands = filter.getListaMarche();
			if (brands != null) {
				JsonArray brandsArray = new JsonArray();
				// An empty but non-null brand list still sends FilterBrands, as an empty array.
				for (String b : brands) {
					brandsArray.add(new JsonPrimitive(b));
				}

				result.add(FILTER_BRANDS, brandsArray);
			}

			if (filter.getQuery() != null) {
				result.addProperty(FILTER_KEYPHRASE, filter.getQuery());
			}

			result.addProperty(FILTER_PRICE_MAX, filter.getPrezzoMax());
			result.addProperty(FILTER_PRICE_MIN, filter.getPrezzoMin());
			result.addProperty(SORT, filter.getSort());
		}

		result.addProperty(SUBSET_OFFSET, startSubset);
		result.addProperty(SUBSET_ROW_COUNT, subsetRowCount);

		return result;
	}

	@Override
	public void cancelAllRequests(boolean interruptIfRunning) {
		// Only the asynchronous client honours interruptIfRunning; the synchronous client is
		// always cancelled with interruption.
		mAsyncClient.cancelAllRequests(interruptIfRunning);
		mSyncClient.cancelAllRequests(true);
	}

	@Override
	public void getAutocomplete(Context context, String keyphrase, ResponseHandlerInterface handler) {
		JsonObject body = new JsonObject();
		body.addProperty(SESSION_ID, getSessionID());
		body.addProperty("KeyPhrase", keyphrase);

		String url = BASE_URL + PHRASE_SUGGESTER;
		HttpEntity entity = new JSONEntity(body);

		// Sent through the synchronous client, so the request runs on the calling thread and the
		// handler is called before this method returns.
		mSyncClient.post(context, url, entity, CONTENT_TYPE_JSON, handler);

	}

	@Override
	public void getCategoryGuide(String categoryID, ResponseHandlerInterface functionCallback) {
		// Unlike getListaCategorie, a null ID is rejected here instead of being sent as the text
		// null.
		if(categoryID == null)
			throw new IllegalArgumentException("CategoryID must be non-null");

		String url = GET_CATEGORY_GUIDE + getSessionID() + "/" + categoryID;
		url = BASE_URL + url;

		mAsyncClient.get(url, functionCallback);
	}

	@Override
	public void getQuestionList(Context context, final String categoryID, final int subsetOffset, final int subsetRowCount, ResponseHandlerInterface handler){
		// The two paging ints are sent as JSON numbers next to the session and category.
		JsonElement body = createGetQuestionListBody(categoryID, subsetOffset, subsetRowCount);
		String url = BASE_URL + GET_QUESTION_LIST;
		HttpEntity entity = new JSONEntity(body);

		mAsyncClient.post(context, url, entity, CONTENT_TYPE_JSON, handler);
	}

	@Override
	public void getQuestionComplete(Context context, String questionId, ResponseHandlerInterface handler) {
		String url = BASE_URL + GET_QUESTION_COMPLETE;

		JsonObject body = createGetQuestionCompleteBody(questionId);
		HttpEntity entity = new JSONEntity(body);

		mAsyncClient.post(context, url, entity, CONTENT_TYPE_JSON, handler);
	}

	private JsonObject createGetQuestionCompleteBody(String questionId) {
		JsonObject result = new JsonObject();
		result.addProperty(QUESTION_ID, questionId);
		result.addProperty(SESSION_ID, getSessionID());
		return result;
	}

	@Override
	public void insertQuestion(Context context, String categoryID, String description, String title, String nomeUtente, String emailUtente, ResponseHandlerInterface handler) {
		String url = BASE_URL + QUESTION_INSERT;
		JsonObject body = createQuestionInsertBody(categoryID, description, title, nomeUtente, emailUtente);
		HttpEntity entity = new JSONEntity(body);

		mAsyncClient.post(context, url, entity, CONTENT_TYPE_JSON, handler);
	}

	private JsonObject createQuestionInsertBody(String categoryID, String description, String title, String nomeUtente, String emailUtente) {
		JsonObject result = new JsonObject();
		result.addProperty(CATEGORY_ID, categoryID);
		result.addProperty(DESCRIPTION, description);
		result.addProperty(SESSION_ID, getSessionID());
		result.addProperty(TITLE, title);
		result.addProperty(USER_EMAIL, emailUtente);
		result.addProperty(USER_NAME, nomeUtente);

		return result;
	}

	@Override
	public void insertAnswer(Context context, String questionID, String description, String nomeUtente,
			String emailUtente, ResponseHandlerInterface handler) {
		String url = BASE_URL + ANSWER_INSERT;
		JsonObject body = createAnswerInsertBody(questionID, description, nomeUtente, emailUtente);
		HttpEntity entity = new JSONEntity(body);

		mAsyncClient.post(context, url, entity, CONTENT_TYPE_JSON, handler);
	}

	private JsonObject createAnswerInsertBody(String questionID, String description, String nomeUtente, String emailUtente) {
		JsonObject result = new JsonObject();
		result.addProperty(DESCRIPTION, description);
		result.addProperty(QUESTION_ID, questionID);
		result.addProperty(SESSION_ID, getSessionID());
		result.addProperty(USER_EMAIL, emailUtente);
		result.addProperty(USER_NAME, nomeUtente);

		return result;
	}

	@Override
	public void getQuestionListByUser(ResponseHandlerInterface handler) {
		// With session abc, the URL ends in GetQuestionListByUserId/abc; the user is identified by
		// the session alone.
		String url = BASE_URL + GET_QUESTION_LIST_BY_USER + getSessionID();

		mAsyncClient.get(url, handler);
	}
}
