/**
 * This exception is thrown and can be thrown by file parsers for file if some file or parser error is detected
 * May be empty or contain explanation string message
 */
class FileFormatException extends Exception
{
	public
	FileFormatException()
	{
		super();
	}

	/**
	 * The message is kept by Exception and returned from getMessage.
	 */
	public
	FileFormatException(String message)
	{
		super(message);
	}

} // end of class FileFormatException
