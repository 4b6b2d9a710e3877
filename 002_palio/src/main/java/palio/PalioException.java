package palio;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.SQLException;

/**
 * Klasa wyjątków.
 * 
 */
public class PalioException extends Exception {
	static final long serialVersionUID = 6652050254724587414L;
	public static final int DEDICATED_RECONNECT = 1;
	private int code;
	private String core;
	private Object extension;

	/**
	 * Opakowuje podany wyjątek w PalioException.
	 */
	public static PalioException putException(Throwable t) {
		// An existing PalioException is returned unchanged, so no second wrapper is added.
		if (t instanceof PalioException) {
			return (PalioException) t;
		} else {
			return new PalioException(null, t);
		}
	}

	/**
	 * Opakowuje podany wyjątek w PalioException.
	 */
	public static PalioException putException(String mess, Throwable t) {
		// An existing PalioException is returned as is. mess is then discarded, not applied.
		if (t instanceof PalioException) {
			return (PalioException) t;
		} else {
			return new PalioException(mess, t);
		}
	}

	/**
	 * Kanoniczny konstruktor.
	 */
	public PalioException() {
		super();
	}

	/**
	 * Opakowuje w PalioException podany błąd, wraz z jego komunikatem (bez
	 * kodu).
	 */
	public PalioException(Throwable t) {
		this(null, t);
	}

	/**
	 * Opakowuje w PalioException podany błąd, wraz z jego komunikatem (bez
	 * kodu).
	 */
	public PalioException(Exception e) {
		this(null, e);
	}

	/**
	 * Tworzy wyjątek na podstawie komunikatu.
	 */
	public PalioException(String core) {
		super();
		this.core = core;
	}

	/**
	 * Opakowuje w paliowy wyjątek wraz z komunikatem (bez kodu).
	 */
	public PalioException(String mess, Throwable t) {
		super(t);
		this.core = mess;
	}

	/**
	 * Tworzy wyjątek na podstawie komunikatu i rozszerzenia.
	 */
	public PalioException(String mess, Object info) {
		// info only feeds getMessage text. A Throwable passed through this overload ends up here,
		// not as the cause.
		super();
		this.core = mess;
		this.extension = info;
	}

	/**
	 * Tworzy wyjątek na podstawie kodu.
	 */
	public PalioException(int code) {
		super();
		this.code = code;
	}

	/**
	 * Tworzy wyjątek na podstawie kodu i komunikatu.
	 */
	public PalioException(int code, String core) {
		super();
		this.code = code;
		this.core = core;
	}

	/**
	 * Opakowuje w PalioException podany błąd, wraz z jego komunikatem i kodem.
	 */
	public PalioException(int code, Throwable t) {
		super(t);
		this.code = code;
		this.core = null;
		this.extension = null;
	}

	/**
	 * Opakowuje w PalioException podany błąd, wraz z jego komunikatem i kodem.
	 */
	public PalioException(int code, String mess, Throwable t) {
		super(t);
		this.code = code;
		this.core = mess;
	}

	/**
	 * Kod błędu.
	 */
	public final int getCode() {
		return code;
	}

	/**
	 * Komunikat - core.
	 */
	public final String getCore() {
		return core;
	}

	/**
	 * Rozszerzenie komunikatu.
	 */
	public final Object getExtension() {
		return extension;
	}

	/**
	 * Wewnętrzny wyjątek.
	 */
	public final Throwable getException() {
		return getCause();
	}

	/**
	 * Pełna wartość komunikatu.
	 */
	public final String getMessage() {
		// Only an initial capacity covering the separators; StringBuilder grows if the estimate is
		// short.
		int init = 11;
		String extStr = null, excStr = null;
		if (core != null) {
			init += core.length();
		}
		if (extension != null) {
			extStr = extension.toString();
			init += extStr.length();
		}
		Throwable exc;
		if ((exc = getCause()) != null) {
			excStr = exc.toString();
			init += excStr.length();
		}
		StringBuilder buf = new StringBuilder(init);
		if (core != null) {
			buf.append(core);
		}
		if (extension != null) {
			buf.append(' ').append(extStr);
		}
		// Example: core "Load", extension 7, an SQLException with code 1017 gives "Load 7 | 1017 :
		// " followed by the cause's toString().
		if (exc != null) {
			buf.append(" | ");
			if (exc instanceof SQLException) {
				buf.append(((SQLException)exc).getErrorCode()).append(" : ");
			}
			buf.append(excStr);
		}
		return buf.toString();
	}

	/**
	 * Komunikat.
	 * 
	 * @return this
	 */
	public final PalioException setMessage(String core, Object extension) {
		this.core = core;
		this.extension = extension;
		return this;
	}

	/**
	 * Komunikat.
	 * 
	 * @return this
	 */
	public final PalioException setMessage(String message) {
		this.core = message;
		// Clears any extension, so only the new text appears in getMessage.
		extension = null;
		return this;
	}

	/**
	 * Komunikat lokalny.
	 */
	public final String getLocalizedMessage() {
		return getMessage();
	}

	/**
	 * Wewnętrzny wyjątek.
	 */
	public final StackTraceElement[] getStackTrace() {
		// A wrapping exception reports its cause's frames, not the frames where it was wrapped.
		return getCause() != null ? getCause().getStackTrace() : super
				.getStackTrace();
	}

	/**
	 * Drukuje stos wywołań.
	 */
	public void printStackTrace(PrintStream str) {
		// Locking the stream keeps this message line and the cause's trace together when threads
		// print at once.
		synchronized (str) {
			if (getCause() != null) {
				str.println(getMessage());
				getCause().printStackTrace(str);
			} else {
				super.printStackTrace(str);
			}
		}
	}

	/**
	 * Drukuje stos wywołań.
	 */
	public void printStackTrace(PrintWriter wrt) {
		synchronized (wrt) {
			if (getCause() != null) {
				wrt.println(getMessage());
				getCause().printStackTrace(wrt);
			} else {
				super.printStackTrace(wrt);
			}
		}
	}

	public void setStackTrace(StackTraceElement[] stack) {
		super.setStackTrace(stack);
	}

	/**
	 * Komunikat.
	 */
	public final String toString() {
		return getMessage();
	}
}
