/*
 * Wraps android.util.Log in one shared instance whose level gates every call. getInstance creates
 * the instance on first use, and the overload that takes a level also resets it for every holder,
 * so the last caller's level wins. Each family (v, d, i, w, e, wtf) has overloads with and without
 * a tag and a throwable, and those without a tag use the tag field. A call prints only when the
 * current level sits at or after the method's own level in the enum order, and it returns 0 when
 * suppressed.
 */
package fr.dalnovik.tnt.utils;

public class Log {
	/**
	 * Declaration order matters: the gating compares positions, so NONE silences everything and
	 * ASSERT lets all six families through.
	 */
	public enum Level { NONE, VERBOSE, DEBUG, INFO, WARNING, ERROR, ASSERT }
	
	/**
	 * Read by every logging method through getLevel and changed only by setLevel.
	 */
	Level level;
	String tag = "Dalnovik";
	
	private static Log instance;
	
	private Log(Level _level) {
		setLevel(_level);
	}
	/**
	 * Defaults to DEBUG only when no instance exists yet; an existing instance keeps whatever
	 * level it already has.
	 */
	public static Log getInstance() {
		if (instance == null)
			instance = new Log(Level.DEBUG);
		return instance;
	}
	public static Log getInstance(Level _level)
	{
		// Changing the level here affects every holder of the shared instance; when the level is
		// unchanged, setLevel is skipped, so the activation messages are not logged again.
		if (instance == null)
			instance = new Log(_level);
		else if (instance.getLevel() != _level)
			instance.setLevel(_level);
		
		return instance;
	}
	

	/**
	 * Emits one test message per family right after the switch, each filtered by the new level:
	 * with INFO, the verbose, debug and info messages appear and the warn, error and WTF ones do
	 * not.
	 */
	private void setLevel(Level _level) {
		level = _level;
		v("Log", "Verbose Log activated");
		d("Log", "Debug Log activated");
		i("Log", "Info Log activated");
		w("Log", "Warn Log activated");
		e("Log", "Error Log activated");
		wtf("Log", "WTF Log activated");
	}
	
	public Level getLevel() {
		return level;
	}

	public int v(String _tag, String _message, Throwable e) {
		int ret = 0;
		
		// Every level except NONE falls through to the print, so verbose output appears whenever
		// logging is on at all.
		switch(getLevel()) {
			case ASSERT:
			case ERROR:
			case WARNING:
			case INFO:
			case DEBUG:
			case VERBOSE:
				ret = android.util.Log.v(_tag, _message, e);	
				break;
				
			default: break;
		}
		
		// This is the platform logger's result when the message was printed, or 0 when the level
		// filtered it out.
		return ret;
	}
	
	public int v(String _tag, String _message) {
		int ret = 0;
		
		switch(getLevel()) {
			case ASSERT:
			case ERROR:
			case WARNING:
			case INFO:
			case DEBUG:
			case VERBOSE:
				ret = android.util.Log.v(_tag, _message);	
				break;
				
			default: break;
		}
		
		return ret;
	}
	
	public int v(String _message, Throwable e) {
		int ret = 0;
		
		switch(getLevel()) {
			case ASSERT:
			case ERROR:
			case WARNING:
			case INFO:
			case DEBUG:
			case VERBOSE:
				ret = android.util.Log.v(tag, _message, e);	
				break;
				
			default: break;
		}
		
		return ret;
	}
	
	public int v(String _message) {
		int ret = 0;
		
		switch(getLevel()) {
			case ASSERT:
			case ERROR:
			case WARNING:
			case INFO:
			case DEBUG:
			case VERBOSE:
				ret = android.util.Log.v(tag, _message);	
				break;
				
			default: break;
		}
		
		return ret;
	}
	
	public int d(String _tag, String _message, Throwable e) {
		int ret = 0;
		
		// Prints for DEBUG and every later level; VERBOSE and NONE suppress it.
		switch(getLevel()) {
			case ASSERT:
			case ERROR:
			case WARNING:
			case INFO:
			case DEBUG:
				ret = android.util.Log.d(_tag, _message, e);	
				break;
				
			default: break;
		}
		
		return ret;
	}
	
	public int d(String _tag, String _message) {
		int ret = 0;
		
		switch(getLevel()) {
			case ASSERT:
			case ERROR:
			case WARNING:
			case INFO:
			case DEBUG:
				ret = android.util.Log.d(_tag, _message);	
				break;
				
			default: break;
		}
		
		return ret;
	}
	
	public int d(String _message, Throwable e) {
		int ret = 0;
		
		switch(getLevel()) {
			case ASSERT:
			case ERROR:
			case WARNING:
			case INFO:
			case DEBUG:
				ret = android.util.Log.d(tag, _message, e);	
				break;
				
			default: break;
		}
		
		return ret;
	}
	
	public int d(String _message) {
		int ret = 0;
		
		switch(getLevel()) {
			case ASSERT:
			case ERROR:
			case WARNING:
			case INFO:
			case DEBUG:
				ret = android.util.Log.d(tag, _message);	
				break;
				
			default: break;
		}
		
		return ret;
	}
	
	public int i(String _tag, String _message, Throwable e) {
		int ret = 0;
		
		// Prints for INFO and every later level.
		switch(getLevel()) {
			case ASSERT:
			case ERROR:
			case WARNING:
			case INFO:
				ret = android.util.Log.i(_tag, _message, e);	
				break;
				
			default: break;
		}
		
		return ret;
	}
	
	public int i(String _tag, String _message) {
		int ret = 0;
		
		switch(getLevel()) {
			case ASSERT:
			case ERROR:
			case WARNING:
			case INFO:
				ret = android.util.Log.i(_tag, _message);	
				break;
				
			default: break;
		}
		
		return ret;
	}
	
	public int i(String _message, Throwable e) {
		int ret = 0;
		
		switch(getLevel()) {
			case ASSERT:
			case ERROR:
			case WARNING:
			case INFO:
				ret = android.util.Log.i(tag, _message, e);	
				break;
				
			default: break;
		}
		
		return ret;
	}
	
	public int i(String _message) {
		int ret = 0;
		
		switch(getLevel()) {
			case ASSERT:
			case ERROR:
			case WARNING:
			case INFO:
				ret = android.util.Log.i(tag, _message);	
				break;
				
			default: break;
		}
		
		return ret;
	}
	
	public int w(String _tag, String _message, Throwable e) {
		int ret = 0;
		
		// Prints for WARNING and every later level.
		switch(getLevel()) {
			case ASSERT:
			case ERROR:
			case WARNING:
				ret = android.util.Log.w(_tag, _message, e);	
				break;
				
			default: break;
		}
		
		return ret;
	}
	
	public int w(String _tag, String _message) {
		int ret = 0;
		
		switch(getLevel()) {
			case ASSERT:
			case ERROR:
			case WARNING:
				ret = android.util.Log.w(_tag, _message);	
				break;
				
			default: break;
		}
		
		return ret;
	}
	
	public int w(String _message, Throwable e) {
		int ret = 0;
		
		switch(getLevel()) {
			case ASSERT:
			case ERROR:
			case WARNING:
				ret = android.util.Log.w(tag, _message, e);	
				break;
				
			default: break;
		}
		
		return ret;
	}
	
	public int w(String _message) {
		int ret = 0;
		
		switch(getLevel()) {
			case ASSERT:
			case ERROR:
			case WARNING:
				ret = android.util.Log.w(tag, _message);	
				break;
				
			default: break;
		}
		
		return ret;
	}
	
	public int e(String _tag, String _message, Throwable e) {
		int ret = 0;
		
		// Prints only at ERROR or ASSERT; at WARNING, for example, error calls return 0 with no
		// output.
		switch(getLevel()) {
			case ASSERT:
			case ERROR:	
				ret = android.util.Log.e(_tag, _message, e);
				break;
				
			default: break;
		}
		
		return ret;
	}
	
	public int e(String _tag, String _message) {
		int ret = 0;
		
		switch(getLevel()) {
			case ASSERT:
			case ERROR:	
				ret = android.util.Log.e(_tag, _message);
				break;
				
			default: break;
		}
		
		return ret;
	}
	
	public int e(String _message, Throwable e) {
		int ret = 0;
		
		switch(getLevel()) {
			case ASSERT:
			case ERROR:	
				ret = android.util.Log.e(tag, _message, e);
				break;
				
			default: break;
		}
		
		return ret;
	}
	
	public int e(String _message) {
		int ret = 0;
		
		switch(getLevel()) {
			case ASSERT:
			case ERROR:	
				ret = android.util.Log.e(tag, _message);
				break;
				
			default: break;
		}
		
		return ret;
	}
	
	public int wtf(String _tag, String _message, Throwable e) {
		int ret = 0;
		
		// Only the ASSERT level lets WTF calls through.
		switch(getLevel()) {
			case ASSERT:
				ret = android.util.Log.wtf(_tag, _message, e);	
				break;
				
			default: break;
		}
		
		return ret;
	}
	
	public int wtf(String _tag, String _message) {
		int ret = 0;
		
		switch(getLevel()) {
			case ASSERT:
				ret = android.util.Log.wtf(_tag, _message);	
				break;
				
			default: break;
		}
		
		return ret;
	}
	
	public int wtf(String _message, Throwable e) {
		int ret = 0;
		
		switch(getLevel()) {
			case ASSERT:
				ret = android.util.Log.wtf(tag, _message, e);	
				break;
				
			default: break;
		}
		
		return ret;
	}
	
	public int wtf(String _message) {
		int ret = 0;
		
		switch(getLevel()) {
			case ASSERT:
				ret = android.util.Log.wtf(tag, _message);	
				break;
				
			default: break;
		}
		
		return ret;
	}
}
