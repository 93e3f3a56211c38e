package it.lanvilia.pa.digitalsignature.ds.certificate;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This class implements a list that stores generic of certificate object.
 */
public class DS_CertificateList {

	private ArrayList<DS_ICertificate> _array = new ArrayList<DS_ICertificate>();

	/**
	 * Add a certificate object into list.
	 *
	 * @param cert a certificate object into list
	 */
	public void add(DS_ICertificate cert) {
		if(cert == null)
			throw new IllegalArgumentException("No NULL value can be added!");
		_array.add(cert);
	}

	/**
	 * Get the size of the list
	 *
	 * @return  the number of certificates into list
	 */
	public int size() {
		return _array.size();
	}

	/**
	 * Fill the certificate array with the certificates present into that list.
	 *
	 * @param certs the array
	 */
	public void toCertificateArray(DS_ICertificate certs[]) {
		//the array is null
		if(certs == null)
			throw new IllegalArgumentException("NULL certificate array!");
		// The array must hold at least size() elements. The array returned by toArray is dropped,
		// so a shorter array gets nothing copied into it. A longer one gets null just after the
		// last certificate.
		_array.toArray(certs);
	}

	/**
	 * Get the array with the certificates present into that list.
	 *
	 * @return  an array that contains the certificate of that list
	 */
	public DS_ICertificate[] toCertificateArray() {
		// The array is sized exactly, so toArray fills it in place. An empty list gives a
		// zero-length array.
		DS_ICertificate[] certs = new DS_ICertificate[_array.size()];
		_array.toArray(certs);
		return certs;
	}

	/**
	 * Get the certificate into the index position
	 *
	 * @param i index position
	 *
	 * @return  a certificate object
	 */
	public DS_ICertificate get(int i) {
		// An index outside 0..size()-1 throws IndexOutOfBoundsException.
		return _array.get(i);
	}

	/**
	 * Get a collection of the certificates present into that list.
	 *
	 * @return  collection of certificate objects
	 */
	public Collection<DS_ICertificate> toCollection() {
		// This returns a new list, so adding to or removing from the result leaves this list
		// unchanged.
		Collection<DS_ICertificate> result = new ArrayList<DS_ICertificate>();
		result.addAll(_array);
		return result;
	}

	public boolean contains(DS_ICertificate cert) {
		// Matching goes by the certificate's equals. remove drops only the first match and does
		// nothing if none is found.
		return _array.contains(cert);
	}

	public void remove(DS_ICertificate cert) {
		_array.remove(cert);
	}

	/**
	 * Add all Certificate present into list.
	 *
	 * @param list a certificate list to merge with this one
	 */
    public void addAll(DS_CertificateList list) {
    	//empty list case
    	if(list == null || list.size() == 0)
    		return;

    	DS_ICertificate[] inputList = list.toCertificateArray();
    	// The loop runs over a copied array, so merging a list into itself adds nothing and does
    	// not fail. Duplicates already inside this list are kept.
    	for(int i=0; i<inputList.length; i++) {
    		//prevent to insert twice the same certificate
    		if(!(this.contains(inputList[i])))
    			this.add(inputList[i]);
    	}
	}
}
