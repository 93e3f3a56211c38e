package it.lanvilia.pa.digitalsignature.ds.certificate;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This class implements a list that stores signer info objects.
 *
 */
public class DS_SignerInfoList {
	
	private ArrayList<DS_ISignerInfo> _array = new ArrayList<DS_ISignerInfo>();
	
	/**
	 * Add a signer info object into list.
	 *
	 * @param signerInfo a signer info object into list
	 */
	public void add(DS_ISignerInfo signerInfo) {
		if(signerInfo == null)
			throw new IllegalArgumentException("No NULL value can be added!");
		_array.add(signerInfo);
	}
	
	/**
	 * Get the size of the list
	 *
	 * @return  the number of signer infos into list
	 */
	public int size() {
		return _array.size();
	}
	
	/**
	 * Fill the signer info array with the signer infos present into that list.
	 *
	 * @param signerInfos the array
	 */
	public void toSignerInfoArray(DS_ISignerInfo signerInfos[]) {
		//the array is null
		if(signerInfos == null)
			throw new IllegalArgumentException("NULL signer info array!");
		// The array must hold at least size() elements. A shorter one is left unfilled, and a
		// longer one gets null just after the last signer info.
		_array.toArray(signerInfos);
	}
	
	/**
	 * Get the array with the signer infos present into that list.
	 *
	 * @return  an array that contains the signer infos of that list
	 */
	public DS_ISignerInfo[] toSignerInfoArray() {
		// The array is sized exactly, so toArray fills it in place. An empty list gives a
		// zero-length array.
		DS_ISignerInfo[] signers = new DS_ISignerInfo[_array.size()];
		_array.toArray(signers);
		return signers;
	}
	
	/**
	 * Get the signer info into the index position
	 *
	 * @param i index position
	 *
	 * @return  a signer info object
	 */
	public DS_ISignerInfo get(int i) {
		// An index outside 0..size()-1 throws IndexOutOfBoundsException.
		return _array.get(i);
	}
	
	/**
	 * Get a collection of the signer infos present into that list.
	 *
	 * @return  collection of signer info objects
	 */
	public Collection<DS_ISignerInfo> toCollection() {
		// This returns a new list, so changes to the result leave this list unchanged.
		Collection<DS_ISignerInfo> result = new ArrayList<DS_ISignerInfo>();
		result.addAll(_array);
		return result;
	}
	
	public boolean contains(DS_ISignerInfo signerInfo) {
		// Matching goes by the signer info's equals. remove drops only the first match.
		return _array.contains(signerInfo);
	}
	
	public void remove(DS_ISignerInfo signerInfo) {
		_array.remove(signerInfo);
	}
	
	/**
	 * Add all signer infos present into list.
	 *
	 * @param list a signer info list to merge with this one
	 */
    public void addAll(DS_SignerInfoList list) {
    	//empty list case
    	if(list == null || list.size() == 0)
    		return;
    	
    	DS_ISignerInfo[] inputList = list.toSignerInfoArray();
    	// Unlike DS_CertificateList.addAll, there is no duplicate check here. Merging a list of 3
    	// into itself gives 6, which works because the loop reads a copied array.
    	for(int i=0; i<inputList.length; i++) {
    		this.add(inputList[i]);
    	}
	}
}
