/*
 * Declares the calls the app makes to the remote catalog, offer and question services. No method
 * returns data: each one hands the server's reply to the ResponseHandlerInterface it is given. The
 * list and search calls take an offset and a row count so results can be fetched one page at a
 * time, and isInited reports whether session setup has completed.
 */
package it.norvevia.android.http;

import android.content.Context;

import com.loopj.android.http.ResponseHandlerInterface;

public interface INorveviaClient {
	/**
	 * Sort orders stored by SearchFilter and sent unchanged as the Sort value of a search request.
	 */
	int SORT_ASC = 0;
	int SORT_DESC = 1;

	/**
	 * Restituisce la lista delle macro categorie
	 */
	void getListaMacroCategorie(ResponseHandlerInterface functionCallback);

	/**
	 * Restituisce la lista delle categorie
	 * 
	 * @param macroCategoria
	 */
	void getListaCategorie(final String macroCategoria, ResponseHandlerInterface functionCallback);

	void getListaOfferte(Context context, String macroCategoria, SearchFilter filter, Integer startSubset, Integer subsetRowCount, ResponseHandlerInterface functionCallback) throws IllegalArgumentException;

	/**
	 * Esegue la pre-ricerca delle offerte per la frase indicata
	 * 
	 * @param keyphrase
	 */
	void preSearch(Context context, String keyphrase, ResponseHandlerInterface functionCallback);

	/**
	 * Takes the same arguments as getListaOfferte; only the target of the request differs.
	 */
	void search(Context context, String categoryID, SearchFilter filter, Integer startSubset, Integer subsetRowCount, ResponseHandlerInterface functionCallback);

	boolean isInited();
	
	/**
	 * The flag only controls whether requests already running are interrupted as well as dropped.
	 */
	void cancelAllRequests(boolean interruptIfRunning);

	void getAutocomplete(Context context, String keyphrase, ResponseHandlerInterface handler);

	/**
	 * 
	 * @param categoryID
	 * @param functionCallback
	 */
	void getCategoryGuide(String categoryID, ResponseHandlerInterface functionCallback);

	void getQuestionList(Context context, String categoryID, int subsetOffset, int subsetRowCount, ResponseHandlerInterface handler);

	void getQuestionComplete(Context context, String questionId, ResponseHandlerInterface handler);

	void insertQuestion(Context context, String categoryID, String description, String title, String nomeUtente, String emailUtente, ResponseHandlerInterface handler);

	void insertAnswer(Context context, String questionID, String description, String nomeUtente, String emailUtente, ResponseHandlerInterface handler);

	void getQuestionListByUser(ResponseHandlerInterface handler);

}
