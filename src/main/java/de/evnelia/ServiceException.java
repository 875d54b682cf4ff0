/*
 * Declares the service layer's error codes, each tied to a localized string resource id, and an
 * exception type built from them. Each code can produce its exception directly, optionally with
 * message arguments and a cause. Both constructors pass null as the first argument to
 * AppException, plus the code, the cause and the arguments.
 */
package de.evnelia;

import de.garrotec.mc.R;

public class ServiceException extends AppException {

	/**
	 * Each constant stores the id of its message string. getResourceId exposes that id to
	 * AppException for message lookup.
	 */
	public enum ErrorCode implements AppException.ErrorCode {
		ERR_UNKNOWNERROR(R.string.FXA_ERR_UNKNOWNERROR),
		ERR_THROWABLE(R.string.FXA_ERR_THROWABLE),
		ERR_INTERRUPTED(R.string.FXA_ERR_INTERRUPTED),
		ERR_MALLOC(R.string.FXA_ERR_MALLOC),
		ERR_BUFFSZ(R.string.FXA_ERR_BUFFSZ),
		ERR_ARG(R.string.FXA_ERR_ARG),
		ERR_EXECCMD(R.string.FXA_ERR_EXECCMD),
		ERR_CONFIG_TOKEN(R.string.FXA_ERR_CONFIG_TOKEN),
		ERR_CONFIG_VALUE(R.string.FXA_ERR_CONFIG_VALUE),
		ERR_DATAFORMAT(R.string.FXA_ERR_DATAFORMAT),
		ERR_FILECREAT(R.string.FXA_ERR_FILECREAT),
		ERR_FILEOPEN(R.string.FXA_ERR_FILEOPEN),
		ERR_FILEEXT(R.string.FXA_ERR_FILEEXT),
		ERR_FILEFRMT(R.string.FXA_ERR_FILEFRMT),
		ERR_FILELOAD(R.string.FXA_ERR_FILELOAD),
		ERR_FILESAVE(R.string.FXA_ERR_FILESAVE),
		ERR_FILEWRITE(R.string.FXA_ERR_FILEWRITE),
		ERR_FILESAVETYPE(R.string.FXA_ERR_FILESAVETYPE),
		ERR_FILEEXPORT(R.string.FXA_ERR_FILEEXPORT),
		ERR_FILESUPPORT(R.string.FXA_ERR_FILESUPPORT),
		ERR_CERTLOAD(R.string.FXA_ERR_CERTLOAD);

		public final int resourceId;

		ErrorCode(int resId) {
			resourceId = resId;
		}

		@Override
		public int getResourceId() {
			return resourceId;
		}

		/**
		 * Creates an exception with no cause. The two-argument constructor is used, so the
		 * arguments reach AppException as null rather than as an empty array.
		 */
		public final ServiceException toException() {
			return new ServiceException(this, null);
		}

		/**
		 * Creates an exception with message arguments and no cause.
		 */
		public final ServiceException withArgs(Object... args) {
			return new ServiceException(this, null, args);
		}

		/**
		 * Creates an exception with a cause and optional message arguments.
		 */
		public final ServiceException withCause(Throwable cause, Object... args) {
			return new ServiceException(this, cause, args);
		}
	}

	public ServiceException(AppException.ErrorCode apiErrorID, Throwable cause) {
		super(null, apiErrorID, cause, null);
	}

	public ServiceException(AppException.ErrorCode apiErrorID, Throwable cause, Object... args) {
		super(null, apiErrorID, cause, args);
	}
}
