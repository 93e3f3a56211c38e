/*
 * Ties an error code to the resource message ID that holds its text. Two codes are equal exactly
 * when their IDs are equal, so codes compare by message rather than by instance.
 */
package it.lanvilia.pa.digitalsignature.ds.error;

import it.lanvilia.pa.digitalsignature.ds.resource.DS_ResourceID;

/**
 * Error code bound to a resource message.
 */
public class DS_ErrorCode implements DS_IErrorCode
{
	private DS_ResourceID _resId = null;

	protected DS_ErrorCode( DS_ResourceID id )
	{
		_resId = id;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// The hash follows the ID alone, matching equals; a null ID gives 31 * 1 + 0 = 31.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_resId == null) ? 0 : _resId.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals( Object obj )
	{
		if ( this == obj )
			return true;
		if ( obj == null )
			return false;
		if ( getClass() != obj.getClass() )
			return false;
		DS_ErrorCode other = ( DS_ErrorCode )obj;
		if ( _resId == null )
		{
			if ( other._resId != null )
				return false;
		}
		else if ( !_resId.equals( other._resId ) )
			return false;
		return true;
	}
	/**
	 * @return the resId
	 */
	public DS_ResourceID getResourceID()
	{
		return _resId;
	}	
}
