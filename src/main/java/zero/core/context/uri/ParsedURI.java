/*
 * Holds one parsed URI: the original string, its zone, path and value path, plus a mutable offset
 * into the value path that callers move with setValuePathOffset as they consume it. Copies come
 * from the copy constructor or clone().
 */
package zero.core.context.uri;

public class ParsedURI implements Cloneable 
{
	private String uri;
	private String zone;
	private String path;
	private String _valuePath = null;
	private int _valuePathOffset = 0;
	
	ParsedURI(String uri,String zone,String path,String valuePath)
	{
		this.uri = uri;
		this.zone = zone;
		this.path = path;
		this._valuePath = valuePath; 
	}
	
	/**
	 * Copies the four strings but not the offset, so the copy starts at offset 0.
	 */
	public ParsedURI(ParsedURI parsedUri)
	{
		this.uri = parsedUri.uri;
		this.zone = parsedUri.zone;
		this.path = parsedUri.path;
		this._valuePath = parsedUri._valuePath; 
	}

	public String getPath() 
	{
		return path;
	}

	public String getUri() 
	{
		return uri;
	}

	public String getZone() 
	{
		return zone;
	}

	public String getValuePath() 
	{
		return _valuePath;
	}
	
	/**
	 * True while the value path is non-null and the offset is at most its length; for "a/b"
	 * (length 3), offsets 0 through 3 give true and 4 gives false.
	 */
	public boolean hasRemainingValuePath()
	{
		if (_valuePath != null && 
				_valuePath.length() >= _valuePathOffset)
		{
			return true;
		}
		return false;
	}

	public int getValuePathOffset() 
	{
		return _valuePathOffset;
	}

	public void setValuePathOffset(int offset) 
	{
		this._valuePathOffset = offset;
	}
	
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		result.append("\n");
		result.append("Zone : ");
		result.append(this.zone);
		result.append("\n");
		result.append("Original URI : ");
		result.append(this.uri);
		result.append("\n");
		result.append("URI Path : ");
		result.append(this.getPath());
		result.append("\n");
		result.append("Fragment : ");
		result.append(this.getValuePath());
		result.append("\n");
		
		return result.toString();
	}
	
	/**
	 * Field-by-field copy, so unlike the copy constructor it keeps the current offset.
	 */
	@Override
	public ParsedURI clone()
	{
		try{
			return (ParsedURI)super.clone();
		} catch (CloneNotSupportedException cnse){
			// Cannot happen because we implement Cloneable.
			throw new RuntimeException(cnse);
		}
	}
}
