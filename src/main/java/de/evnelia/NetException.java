/*
 * Network failure exception whose codes each name an Android string resource for the message text.
 * The code constants also act as factories through create and createWithCause.
 */
package de.evnelia;

import de.garrotec.mc.R;

public class NetException extends ServiceException
	{
	public NetException( NetErrorCode a_c )
		{
		super(a_c,null);
		}

	public NetException( NetErrorCode a_c, Throwable a_exception )
		{
		super(a_c,a_exception);
		}

	public enum NetErrorCode implements AppException.ErrorCode
		{
		/**
		 * Each constant stores a string resource id, which AppException.resolveMessage passes to
		 * getString with the arguments.
		 */
		NET_URL_FRMT(R.string.FXA_NET_URL_FRMT), NET_DNS_RES(R.string.FXA_NET_DNS_RES), NET_REACHABLE(R.string.FXA_NET_REACHABLE), NET_UPL_INIT(R.string.FXA_NET_UPL_INIT), NET_UPL_FILE(R.string.FXA_NET_UPL_FILE), NET_UPL_RESP(R.string.FXA_NET_UPL_RESP), NET_UPL_ERROR(R.string.FXA_NET_UPL_ERROR), NET_DLD_INIT(R.string.FXA_NET_DLD_INIT), NET_DLD_ERROR(R.string.FXA_NET_DLD_ERROR), NET_SOC_WRITE(R.string.FXA_NET_SOC_WRITE), NET_SOC_TO_WRITE(R.string.FXA_NET_SOC_WRTTO), NET_SOC_READ(R.string.FXA_NET_SOC_READ), NET_SOC_TO_READ(R.string.FXA_NET_SOC_REATO);

		public final int resId;

		NetErrorCode( int a_resId )
			{
			resId = a_resId;
			}

		@Override
		public int getResourceId()
			{
			return resId;
			}

		/**
		 * Example: NET_DNS_RES.create() gives an exception with no cause, while createWithCause
		 * attaches the underlying Throwable.
		 */
		public NetException create()
			{
			return new NetException(this);
			}

		public NetException createWithCause( Throwable cause )
			{
			return new NetException(this,cause);
			}
		}
	}
