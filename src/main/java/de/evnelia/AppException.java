/*
 * Carries an error code, an optional prefix, a cause and format arguments, and builds its text
 * from them each time a message is asked for. resolveMessage works out the main text and caches
 * it. It tries the code's Android string resource with the arguments first, then the formatArgs
 * hook, then a plain "code: args" line. buildMessage adds the prefix and the cause around that
 * text.
 */
package de.evnelia;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Size;
import androidx.annotation.StringRes;

@SuppressWarnings( "ProtectedField" )
public class AppException extends Exception
	{
	@SuppressWarnings("SpellCheckingInspection")
	public final GrowArray<Object> args;
	public Throwable cause;

	public String prefix;
	public ErrorCode errorCode;

	// Performance
	public String cachedMessage;

	public interface ErrorCode
		{
		@StringRes
		int getResourceId();
		}

	public AppException( String a_prefix, ErrorCode a_code, Throwable a_cause, Object... a_args )
		{
		// The message passed to the superclass is null because all three message methods are
		// overridden to call buildMessage.
		super(null, a_cause);
		args = GrowArray.create(Object.class);
		args.addAll(a_args);

		prefix = a_prefix;
		errorCode = a_code;
		cause = a_cause;
		}

	@Override
	public String toString()
		{
		return buildMessage();
		}

	@NonNull
	@Override
	@CallSuper
	public final String getMessage()
		{
		return buildMessage();
		}

	@NonNull
	@Override
	@CallSuper
	public final String getLocalizedMessage()
		{
		return buildMessage();
		}

	@SuppressWarnings("PMD.NPathComplexity") // False positive :-((
	public final String buildMessage()
		{
		// Example: prefix "Upload", resolved text "timeout" and a cause give "Upload: timeout", a
		// newline, then the cause's toString. With neither prefix nor cause, the resolved text is
		// returned unchanged.
		String str = resolveMessage();
		StringBuilder sb = null;

		if( !FileUtils.isNullOrEmpty(prefix) )
			{
			sb = new StringBuilder(1000);
			sb.append(prefix).append(": ").append(str);
			str = sb.toString();
			sb.setLength(0);
			}

		if( cause != null )
			{
			if( sb == null )
				sb = new StringBuilder(1000);

			sb.append(str);
			if( !FileUtils.isNullOrEmpty(str) )
				sb.append('\n');

			sb.append(cause);

			str = sb.toString();
			sb.setLength(0);
			}

		return str;
		}

	public String formatArgs( @NonNull @Size(min = 1) Object[] a_args )
		{
		return null;
		}

	public final String resolveMessage()
		{
		if( cachedMessage != null )
			return cachedMessage;

		// Android string resource available?
		if( errorCode.getResourceId() != 0 )
			{
			// Resource id 0 skips this lookup. Any failure, such as a missing resource or
			// mismatched arguments, falls through to the fallbacks below.
			try
				{
				cachedMessage = AppContext.getApplication().getString(errorCode.getResourceId(),args.trim().getElements());
				return cachedMessage;
				}
			catch( Throwable ex ) // no resource available?
				{
				// not a problem!
				}
			}

		// formatArgs returns null in this class, so without an override the text is the code's
		// toString followed by the argument list.
		String str = formatArgs(args.trim().getElements());

		if( str == null )
			str = errorCode + ": " + StringUtils.fromIterable(args);

		cachedMessage = str;

		return str;
		}
	}
