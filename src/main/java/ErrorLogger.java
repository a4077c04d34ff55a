/**
 * Prints the place and the exception on one line, then its stack trace.
 */
final class ErrorLogger
{
	static final void log(Exception exception, String where)
	{
		System.out.println(where + ": " + exception);
		exception.printStackTrace();
	}
}
