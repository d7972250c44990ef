/*
 * Holds the user's search criteria: keyphrase, price bounds, sort order and brand list.
 * NorveviaClient.createSearchBody turns these into request fields. The class is Parcelable so it
 * can pass between Android components, with writeToParcel and the private Parcel constructor
 * writing and reading the fields in the same order.
 */
package it.norvevia.android.http;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;
import java.util.List;

public class SearchFilter implements Parcelable{
	private String query;
	private int prezzoMin;
	private int prezzoMax;
	/**
	 * Starts as ascending; setSort accepts any int and does not check it against the two
	 * constants.
	 */
	private int sort = NorveviaClient.SORT_ASC;
	private List<String> listaMarche;

	public SearchFilter() {
		query = null;
		prezzoMin = 0;
		// Zero prices are sent as they are, and a maximum of zero passes setPrezzoMax's check
		// whatever the minimum is.
		prezzoMax = 0;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}
	
	public int getPrezzoMin() {
		return prezzoMin;
	}

	/**
	 * 
	 * @param prezzoMin
	 *            L'offset del prezzo minimo
	 * @throws IllegalArgumentException
	 */
	public void setPrezzoMin(int prezzoMin) throws IllegalArgumentException {
		if (prezzoMin < 0) {
			throw new IllegalArgumentException("Il prezzo deve essere >= 0");
		}
		this.prezzoMin = prezzoMin;
	}

	public int getPrezzoMax() {
		return prezzoMax;
	}

	/**
	 * 
	 * @param prezzoMax
	 *            L'offset del prezzo massimo
	 * @throws IllegalArgumentException
	 */
	public void setPrezzoMax(int prezzoMax) throws IllegalArgumentException {
		if (prezzoMax < 0) {
			throw new IllegalArgumentException("PrezzoMax deve essere >= 0");
		}
		// A maximum of 0 skips the comparison; any positive maximum must be at least the current
		// minimum. For example, with a minimum of 50, a maximum of 30 throws and 50 is accepted.
		// setPrezzoMin makes no such check, so calling it after setPrezzoMax can leave the minimum
		// above the maximum.
		if (prezzoMax > 0 && prezzoMax < prezzoMin) {
			throw new IllegalArgumentException("PrezzoMax deve essere >= PrezzoMin");
		}
		this.prezzoMax = prezzoMax;
	}

	public List<String> getListaMarche() {
		return listaMarche;
	}

	public void setListaMarche(List<String> listaMarche) {
		this.listaMarche = listaMarche;
	}

	public void addMarca(String marca) {
		// The list is created on the first addMarca, so getListaMarche returns null until then and
		// the brand field is left out of the request.
		if (listaMarche == null)
			listaMarche = new LinkedList<String>();

		listaMarche.add(marca);
	}

	public void removeMarca(String marca) {
		if (listaMarche != null)
			listaMarche.remove(marca);
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them: query, maximum, minimum,
	 * brands, sort. Changing the order on one side alone shifts every later value.
	 */
	private SearchFilter(Parcel in) {
		query = in.readString();
		prezzoMax = in.readInt();
		prezzoMin = in.readInt();
		listaMarche = in.readArrayList(List.class.getClassLoader());
		sort = in.readInt();
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(query);
		dest.writeInt(prezzoMax);
		dest.writeInt(prezzoMin);
		dest.writeList(listaMarche);	
		dest.writeInt(sort);
	}

	public static final Parcelable.Creator<SearchFilter> CREATOR = new Parcelable.Creator<SearchFilter>() {

		@Override
		public SearchFilter[] newArray(int size) {
			return new SearchFilter[size];
		}

		@Override
		public SearchFilter createFromParcel(Parcel source) {
			return new SearchFilter(source);
		}
	};

}
