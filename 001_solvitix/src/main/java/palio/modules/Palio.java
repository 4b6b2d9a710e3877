/*
 * Exposes the "palio" script module: helpers that script code calls to read and write parameters,
 * compile and run code blocks, loop and branch, and convert between strings, dates and numbers.
 * Every helper works on the context returned by Instance.getCurrent(). A name starting with '@'
 * selects a local param holding a single value; any other name selects a param stored as an
 * Object[], whose first slot is the scalar value. The control-flow helpers run PalioCode bodies
 * through PalioCompiler after setting the loop variable in that context. The names near the end
 * are aliases that forward to the main helpers or to Page and Error.
 */
package palio.modules;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import palio.Current;
import palio.Instance;
import palio.Logger;
import palio.Messages;
import palio.ModuleManager;
import palio.PalioException;
import palio.Utils;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;
import palio.compiler.ReturnException;
import palio.modules.core.Module;
import palio.modules.palio.Mutex;
import palio.modules.palio.MutexMap;

public final class Palio extends Module {

   static {
      // Runs once when the class is initialised, so the module is registered with ModuleManager
      // before any Palio object exists.
      ModuleManager.registerModule("palio", palio.modules.Palio.class, 2);
   }

	
	private static final String VERSION="1.3.0";
   public final String getVersion() { return VERSION; }
	
	/**
	 * The inherited instance field set here is later used for thread names, for logging in
	 * ThreadExecutor, and for code lookup in object(String).
	 */
	public Palio(palio.Instance instance) {
		super(instance);
	}

   /**
    * Takes the bare local name with no '@' prefix; the name is passed through unchanged.
    */
   public static Object getLocalParam(String name) {
       return palio.Instance.getCurrent().getLocalParam(name);
   }

   /**
    * Reads one slot of a local that holds an Object[]. A missing local or one that is not an array
    * throws RuntimeException, and an index past the end throws ArrayIndexOutOfBoundsException.
    */
   public static Object getLocalParam(String name,  Long tableIndex){
      Object value = palio.Instance.getCurrent().getLocalParam(name);
      if(value instanceof Object[]) return ((Object[])value)[tableIndex.intValue()];
      else throw new RuntimeException("Local variable is not a vector: "+name);
   }

   public static Object getParam(String name) {
       boolean localParam = name.charAt(0)=='@';
       if(localParam) {
          name = name.substring(1);
          return palio.Instance.getCurrent().getLocalParam(name);
       } else {
          Object[] par = palio.Instance.getCurrent().getParam(name);
          return par!=null ? par[0] : null;          
       }
   }

    public static byte[] getBinaryParam(String name) throws Exception{
       if( name == null ) return null;
        return null;
    }

   /**
    * Collapses an array-valued object param to its first element and returns any other value
    * unchanged. For example, ["a","b"] gives "a" and a plain Long gives that Long.
    */
   public static Object getObjectParam(Long nr) {
      Object param = palio.Instance.getCurrent().getObjectParam(nr);
      if(param!=null && param instanceof Object[]) {
         return ((Object[])param)[0];
      }
      return param;
   }
   
   /**
    * Unlike getObjectParam(Long), returns the whole array. A value that is not an Object[] fails
    * the cast.
    */
   public static Object[] getObjectParamTable(Long nr) {
      return (Object[])palio.Instance.getCurrent().getObjectParam(nr);
   }

	public Long getObjectParamsCount() {
	   return palio.Instance.getCurrent().getObjectParamsCount();
	}
   
   /**
    * A missing param, or an index at or past the length, yields null instead of an exception. A
    * scalar param fails the cast and is reported as a PalioException with the wrong-argument-type
    * label.
    */
   public static Object getObjectParam(Long nr, Long index) throws PalioException {
      try {
         Object[] par = (Object[])palio.Instance.getCurrent().getObjectParam(nr);
		 int i = index.intValue();
         if(par==null || par.length<=i) return null;
         else return par[i];
      } catch(ClassCastException e) {
        throw new PalioException( Messages.getLabel("Error.WrongArgumentType") );
      }
   }

   /**
    * The index is bounds-checked against the stored array. For example, with par of length 2, nr 1
    * returns par[1] and nr 2 returns null. A local that holds a scalar fails the cast.
    */
   public static Object getParam(String name, Long nr) {
       boolean localParam = name.charAt(0)=='@';
       Object[] par = null;
       if(localParam) {
          name = name.substring(1);
          par = (Object[])palio.Instance.getCurrent().getLocalParam(name);
       } else {
          par = palio.Instance.getCurrent().getParam(name);
       }
       int intNr = nr.intValue();
       return par!=null && par.length > intNr ? par[intNr] : null;
   }
   
   public static Object[] getParamTable(String name) {
      return palio.Instance.getCurrent().getParam(name);
   }

    /**
     * Builds a new array one slot longer and stores it in place of the old one. For example,
     * ["a","b"] plus "c" becomes ["a","b","c"], and an absent param becomes ["c"]. The name is
     * used as given, with no '@' handling.
     */
    public static void addParam(String name, Object value) {
      Object[] oldPar = palio.Instance.getCurrent().getParam(name);
      Object[] newPar;
      if (oldPar != null) {
         newPar = new Object[oldPar.length + 1];
         System.arraycopy(oldPar, 0, newPar, 0, oldPar.length);
         newPar[oldPar.length] = value;
      }
      else {
         newPar = new Object[] { value };
      }
      palio.Instance.getCurrent().setParam(name, newPar);
   }

   /**
    * The name is taken verbatim; a leading '@' is kept as part of the key.
    */
   public static void setLocalParam(String name, Object value) {
      palio.Instance.getCurrent().setLocalParam(name, value);
   }

    /**
     * Writes into the existing local array in place, so no set call is needed afterwards. A local
     * that is not an array raises PalioException.
     */
    public static void setLocalParam(String name, Object value, Long nr) throws PalioException {
      Object _value = palio.Instance.getCurrent().getLocalParam(name);
      if(_value instanceof Object[]) ((Object[])_value)[nr.intValue()] = value;
      else throw new PalioException("Local variable is not a vector: "+name);
    }


   /**
    * Non-local values are wrapped in a one-element array so that getParam(name) finds them in slot
    * 0.
    */
   public static void setParam(String name, Object value) {
       boolean localParam = name.charAt(0)=='@';
       if(localParam) {
          name = name.substring(1);
          palio.Instance.getCurrent().setLocalParam(name,value);
       } else {
           palio.Instance.getCurrent().setParam(name,new Object[]{value});
       }
   }
   
    /**
     * Overwrites one slot of an array that is already stored. The param must exist and be long
     * enough, because neither branch checks for null or bounds.
     */
    public static void setParam(String name, Object value, Long nr) {
                boolean localParam = name.charAt(0)=='@';
		if(localParam) {
                        name = name.substring(1);
                        ((Object[])palio.Instance.getCurrent().getLocalParam(name))[nr.intValue()] = value;
		} else {
                        palio.Instance.getCurrent().getParam(name)[nr.intValue()] = value;
		}
    }

    /**
     * The array itself becomes the value: for a local it is one Object[] value, and for a param it
     * replaces the whole slot array.
     */
    public static void setParam(String name, Object[] values) {
                boolean localParam = name.charAt(0)=='@';
                if(localParam) {
                        name = name.substring(1);
                        palio.Instance.getCurrent().setLocalParam(name,values);
                } else {
                        palio.Instance.getCurrent().setParam(name,values);
                }
    }

    /**
     * Walks from the last name to the first, so when a name repeats, the earlier pair is written
     * last and wins. For example, names ["x","x"] with values [1,2] leave x as [1]. Values that
     * are already arrays are stored unwrapped.
     */
    public static void setParam(Object[] names, Object[] values) {
        for(int i=names.length-1;i>=0;i--) {
                String name = (String)names[i];
                boolean localParam = name.charAt(0)=='@';
                if(localParam) {
                        name = name.substring(1);
                        palio.Instance.getCurrent().setLocalParam(name,values[i]);
                } else {
                        palio.Instance.getCurrent().setParam(name,values[i] instanceof Object[] ? (Object[])values[i] : new Object[]{values[i]});
                }
        }
    }


   /**
    * Fetches the map held by the param, or creates and stores an empty HashMap first, then puts
    * the entry. For a non-local param the map lives in slot 0. An existing value that is not a
    * HashMap fails the cast.
    */
   public static void putIntoParam(String name, String key, Object value) {
       boolean localParam = name.charAt(0)=='@';
       HashMap map;
       if(localParam) {
          name = name.substring(1);
          map = (HashMap)palio.Instance.getCurrent().getLocalParam(name);
          if(map==null) {
            map = new HashMap();
            palio.Instance.getCurrent().setLocalParam(name,map);
          }
       } else {
         Object[] result = palio.Instance.getCurrent().getParam(name);
         if(result==null) {
            map = new HashMap();
            palio.Instance.getCurrent().setParam(name,new Object[]{map});
         } else {
            map = (HashMap)result[0];
         }
       }
       map.put(key,value);
   }

   /**
    * Compiles without compression on every call. When the same source runs repeatedly, compile it
    * once and pass the PalioCode to execute(PalioCode).
    */
   public static Object execute(String sourceCode) throws PalioException {
      return sourceCode!=null
             ? PalioCompiler.executeWithReturn(PalioCompiler.compileTag(sourceCode,false))
             : null;
   }

    /**
     * Returns the text the code produces, collected by executeToBuffer, instead of the code's
     * return value.
     */
    public static String executeToBuffer(String sourceCode) throws PalioException{
    return sourceCode==null ? null
                            : PalioCompiler.executeToBuffer(PalioCompiler.compileTag(sourceCode,false));
   }

   /**
    * Only Boolean.TRUE turns compression on; null and FALSE both compile uncompressed.
    */
   public static Object execute(String sourceCode, Boolean compress) throws PalioException {
      return sourceCode!=null
             ? PalioCompiler.executeWithReturn(PalioCompiler.compileTag(sourceCode,Boolean.TRUE.equals(compress)))
             : null;
   }

    public static String executeToBuffer(String sourceCode,Boolean compress) throws PalioException{
        return sourceCode==null ? null
                            : PalioCompiler.executeToBuffer(PalioCompiler.compileTag(sourceCode,Boolean.TRUE.equals(compress)));
    }

   /**
    * Wraps the compiled form so that later calls such as execute, _for or _if can run it without
    * compiling again.
    */
   public static PalioCode compile(String sourceCode) throws PalioException {
      return sourceCode!=null ? new PalioCode(PalioCompiler.compileTag(sourceCode,false)) : null;
   }
   
   public static PalioCode compile(String sourceCode, Boolean compress) throws PalioException {
       return sourceCode!=null ? new PalioCode(PalioCompiler.compileTag(sourceCode,Boolean.TRUE.equals(compress))) : null;
   }

    public static Object execute(PalioCode code) throws PalioException {
      return code!=null ? PalioCompiler.executeWithReturn(code.code) : null;
    }
   
   /**
    * Locks on the Long returned by getObjectID. Java monitors use object identity, so two calls
    * exclude each other only when they receive the same Long instance.
    */
   public Object executeSynchronized(PalioCode code) throws PalioException {
      if(code==null) return null;
      synchronized(palio.Instance.getCurrent().getObjectID()) {
         return PalioCompiler.executeWithReturn(code.code);
      }
   }
   
   /**
    * With noOutput null or false this behaves like executeSynchronized(PalioCode). Otherwise the
    * writer is set to null before the lock is taken and restored in finally, so the previous
    * writer comes back even when the code throws.
    */
   public Object executeSynchronized(Boolean noOutput, PalioCode code) throws PalioException {
      if(code==null) return null;
      if(noOutput==null || !noOutput.booleanValue()) {
         synchronized(palio.Instance.getCurrent().getObjectID()) {
            return PalioCompiler.executeWithReturn(code.code);
         }
      }
      Current current = palio.Instance.getCurrent();
      PrintWriter previous = current.getWriter();
      current.setWriter(null);
      try {
         synchronized(palio.Instance.getCurrent().getObjectID()) {
            return PalioCompiler.executeWithReturn(code.code);
         }
      } finally {
         current.setWriter(previous);
      }
   }
   
   /**
    * Same locking as executeSynchronized(PalioCode), but returns the buffered output.
    */
   public String executeSynchronizedToBuffer(PalioCode code) throws PalioException {
      if(code==null) return null;
      synchronized(palio.Instance.getCurrent().getObjectID()) {
         return PalioCompiler.executeToBuffer(code.code);
      }
   }

	/**
	 * One MutexMap per module object; it hands out the Mutex objects that
	 * executeSynchronized(Object, PalioCode) locks on.
	 */
	private MutexMap executeSynchronizedLocks = new MutexMap("executeSynchronized",true);
   
	/**
	 * Gets a Mutex for the key, runs the code while holding its monitor, and returns the Mutex to
	 * the map in finally, even when the code throws. Calls that get the same Mutex run one after
	 * another. The code's return value is dropped.
	 */
	public void executeSynchronized(Object key, PalioCode code) throws PalioException {
		Mutex mutex = executeSynchronizedLocks.getLock(key);
		try {
			synchronized(mutex) {
				PalioCompiler.execute(code.code);
			}
		} finally {
			executeSynchronizedLocks.disposeLock(mutex);
		}
	}
   
   /**
    * Runs a PalioCode body on its own daemon thread, optionally logging its output or errors. The
    * executeThread methods start it and do not wait for it to finish.
    */
   private class ThreadExecutor extends Thread {

      private final PalioCode code;
      private boolean logOutput;
      private String logger;
      private final Current current;

      /**
       * The thread name carries the instance name and the object ID. The daemon flag means a
       * running script thread does not keep the JVM alive.
       */
      public ThreadExecutor(Long objectID, PalioCode code, boolean logOutput, String logger) {
         super("jPALIO - " + instance.getName() + " - $executeThread in Object " + objectID);
         setDaemon(true);
         // The context is captured in the constructor, on the caller's thread before start(), and
         // run() installs it on the new thread.
         this.current = new Current(Instance.getCurrent());
         this.code = code;
         this.logOutput = logOutput;
         this.logger = logger;
      }

      /**
       * Output is always buffered, but it is logged only when logOutput is true. Any Throwable,
       * including Errors, is caught and logged, so nothing propagates out of run().
       */
      public void run() {
         try {
            Instance.setCurrent(current);
            String result = PalioCompiler.executeToBuffer(code.code);
            if (logOutput) {
               if (logger == null) Logger.info(instance, result);
               else Logger.getLogger(instance, logger).info(result);
            }
         }
         catch (Throwable ex) {
			// Without a named logger the failure goes to the instance logger under
			// "executeThread". With a named logger it is written both to that logger and to the
			// logger with ".error" appended.
			if(logger==null) Logger.error(instance, "executeThread", ex);
			else {
				Logger.getLogger(instance, logger).error(ex.toString(), ex);
				Logger.getLogger(instance, logger + ".error").error(ex.toString(), ex);
			}
         }
      }
   }
   
   /**
    * A null code block starts nothing. This variant never logs output.
    */
   public void executeThread(PalioCode code) {
      if(code!=null) {
         Thread t = new ThreadExecutor(palio.Instance.getCurrent().getObjectID(), code, false, null);
         t.start();
      }
   }
   
   /**
    * logOutput is unboxed, so it must not be null.
    */
   public void executeThread(Boolean logOutput, PalioCode code) {
      if(code!=null) {
         Thread t = new ThreadExecutor(palio.Instance.getCurrent().getObjectID(), code, logOutput.booleanValue(), null);
         t.start();
      }
   }
   
   /**
    * Naming a logger always turns on output logging to that logger.
    */
   public void executeThread(String logger, PalioCode code) {
      if(code!=null) {
         Thread t = new ThreadExecutor(palio.Instance.getCurrent().getObjectID(), code, true, logger);
         t.start();
      }
   }
	
    /**
     * Returns the produced text rather than the return value; null code gives null.
     */
    public static String executeToBuffer(PalioCode code) throws PalioException {
        return code==null ? null 
        							  : PalioCompiler.executeToBuffer(code.code);
    }
    
    /**
     * Sets the writer to null only when noOutput is TRUE, and restores the previous writer in
     * finally so an exception does not leave output switched off.
     */
    public static Object execute(Boolean noOutput, PalioCode code) throws PalioException {
        if(code==null) return null;
        if(noOutput!=null && noOutput.booleanValue()) {
           Current current = palio.Instance.getCurrent();
           PrintWriter previous = current.getWriter();
           current.setWriter(null);
           try {
              return PalioCompiler.executeWithReturn(code.code);
           } finally {
              current.setWriter(previous);
           }
        } else {
           return PalioCompiler.executeWithReturn(code.code);
        }
    }

    /**
     * Resolves a public method with getMethod, using exact parameter types, and invokes it. With
     * params null, a no-argument method is called. Each type comes from paramsClasses[i]: a String
     * is loaded with Class.forName, a Class is used as is, and null falls back to
     * params[i].getClass(). For example, a Long argument with no class entry resolves a method
     * declared with Long, not long.
     */
    public Object invoke(Object object, String method, Object[] paramsClasses, Object[] params) throws ClassNotFoundException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
       if (params == null) {
          return object.getClass().getMethod(method, (Class[])null).invoke(object, (Object[])null);
       }
       else {
          Class[] classes = new Class[params.length];
          // When no classes are given, the fresh all-null classes array stands in, so every type
          // falls back to the runtime class of its argument. In that case no argument may be null.
          if(paramsClasses==null) paramsClasses = classes;
          for (int i = 0; i < params.length; i++) {
             if(paramsClasses[i]!=null) {
		if(paramsClasses[i] instanceof String) {
                	classes[i] = Class.forName((String)paramsClasses[i]);
		} else {
			classes[i] = (Class) paramsClasses[i];
		}
             } else {
                classes[i] = params[i].getClass();
             }
          }
          return object.getClass().getMethod(method, classes).invoke(object, params);
       }
    }
   
   /**
    * Converts seconds to milliseconds, for example 2 to 2000. An interrupt ends the sleep early
    * and is otherwise ignored.
    */
   public static void sleep(Long seconds) {
      try { Thread.sleep(seconds.longValue()*1000L); } catch(InterruptedException ex) {}
   }

	public static void sleepMillis(Long sleepInterval) {
		try {
			Thread.sleep(sleepInterval.longValue());
		} catch (InterruptedException ex) {}
	}

	public static Object object(Long ID) throws PalioException {
		return object(ID,null);
	}
	
	/**
	 * Looks up the object by ID in the current instance and runs it with the given params. A null
	 * ID returns null without a lookup.
	 */
	public static Object object(Long ID, Object[] params) throws PalioException {
		return ID!=null ? palio.Instance.getCurrent().getInstance().getObject(ID).execute(params) : null;
	}

   public final Object object(String code) throws PalioException {
      return object(code,null);
	}
   
   /**
    * Resolves the code to an ID through the instance's element-by-code cache, then runs that
    * object through object(Long, Object[]).
    */
   public final Object object(String code, Object[] params) throws PalioException {
      return object(
		instance.getElementByCodeCache().getElementByCode(2, code), params);
   }

    /**
     * Treats null and anything equal to the empty string as null. Java picks the overload by
     * static type, so a Collection passed as Object is checked here, and an empty one counts as
     * not null.
     */
    public static Boolean isNull(Object value){
        if (value == null || value.equals("")) return Boolean.TRUE;
        return Boolean.FALSE;
    }

     /**
      * An empty collection counts as null, just like a null reference.
      */
     public static Boolean isNull(Collection value){
        if (value != null && value.size() > 0) return Boolean.FALSE;
        return Boolean.TRUE;
    }

    /**
     * True only when every element is null or ""; an empty array is true. The loop stops at the
     * first non-empty element.
     */
    public static Boolean isNull(Object[] values){
        if(values==null) return Boolean.TRUE;
        boolean ret = true;
        for(int i=0;ret && i<values.length;i++){
            if(values[i]!=null && !values[i].equals("")) ret = false;
        }
        return ret ? Boolean.TRUE : Boolean.FALSE;
    }

     public static Boolean isNotNull(Object value){
        if (value == null || value.equals("")) return Boolean.FALSE;
        return Boolean.TRUE;
    }

    public static Boolean isNotNull(Collection value){
        if (value == null || value.size() <= 0) return Boolean.FALSE;
        return Boolean.TRUE;
    }

    /**
     * True as soon as one element is non-empty, so the result is always the opposite of
     * isNull(Object[]); an empty array is false.
     */
    public static Boolean isNotNull(Object[] values){
        if(values==null) return Boolean.FALSE;
        boolean ret = false;
        for(int i=0;!ret && i<values.length;i++){
            if(values[i]!=null && !values[i].equals("")) ret = true;
        }
        return ret ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Fails on the first missing or empty value. A non-local param needs every slot of its array
     * to be non-empty, so ["a",""] fails, while an empty array passes because its inner loop never
     * runs.
     */
    public static Boolean isNotNullParams(Object[] names) {
        for(int i=0;i<names.length;i++) {
                String name = (String)names[i];
                boolean localParam = name.charAt(0)=='@';
                if(localParam) {
                        name = name.substring(1);
                        Object result = palio.Instance.getCurrent().getLocalParam(name);
                        if (result == null || result.equals("")) return Boolean.FALSE;
                } else {
                        Object[] values = palio.Instance.getCurrent().getParam(name);
                        if(values==null) return Boolean.FALSE;
                        else {
                                for(int j=0;j<values.length;j++) {
                                        if (values[j] == null || values[j].equals("")) return Boolean.FALSE;
                                }
                        }
                }
        }
        return Boolean.TRUE;
    }

    public static void toDateParams(Object[] names) {
            toDateParams(names,null,null);
    }

    public static void toDateParams(Object[] names,String format) {
            toDateParams(names,format,null);
    }

    /**
     * Parses each named value in place. With no format, toDate(String) is used; with a format, the
     * format is used with the instance locale, or with a locale built from language when one is
     * given. language is ignored when format is null. Stored values must be Strings or the cast
     * fails.
     */
    public static void toDateParams(Object[] names, String format, String language) {
		Current current = palio.Instance.getCurrent();
		for(int i=0;i<names.length;i++) {
		    String name = (String)names[i];
		    boolean localParam = name.charAt(0)=='@';
		    if(localParam) {
			name = name.substring(1);
			Object result = current.getLocalParam(name);
			if (result != null && !result.equals("")) {
				if (format == null) current.setLocalParam(name, toDate((String)result));
				else if (language != null) current.setLocalParam(name, toDate((String)result, format, language));
				else current.setLocalParam(name,toDate((String)result,format));
			} else current.setLocalParam(name,toDate((String)result));
		    } else {
			// The stored array is changed in place, so the converted values are visible in the
			// context without calling setParam. Null and "" slots are left as they are.
			Object[] values = current.getParam(name);
			if(values!=null) {
				for(int j=0;j<values.length;j++) {
					if (values[j] != null && !values[j].equals("")) {
						if(format != null) {
							if(language != null) values[j] = toDate((String)values[j], format, language);
							else values[j] = toDate((String)values[j],format);
						} else {
							values[j] = toDate((String)values[j]);
						}
					}
				}
			}
		    }
		}
	}

    /**
     * new Long(String) throws NumberFormatException on bad text, unlike toLong(String), which
     * returns null. Empty or missing locals are left untouched.
     */
    public static void toLongParams(Object[] names) {
        Current current = palio.Instance.getCurrent();
        for(int i=0;i<names.length;i++) {
            String name = (String)names[i];
            boolean localParam = name.charAt(0)=='@';
            if(localParam) {
                name = name.substring(1);
                Object result = current.getLocalParam(name);
                if (result != null && !result.equals("")) {
                    current.setLocalParam(name,new Long((String)result));
	        }
            } else {
                Object[] values = current.getParam(name);
                if(values!=null) {
                    for(int j=0;j<values.length;j++) {
                        if (values[j] != null && !values[j].equals("")) values[j] = new Long((String)values[j]);
                    }
                }
            }
        }
    }

	public static void toBigDecimalParams(Object[] names) throws PalioException {
	   toBigDecimalParams(names,null,null,null);
    }
    
    public static void toBigDecimalParams(Object[] names, String thousandPoint, String decimalPoint) throws PalioException {
	   toBigDecimalParams(names, thousandPoint, decimalPoint, null);
    }

    /**
     * In the local branch the separator-aware parser always runs, even when both separators are
     * null, so invalid text raises PalioException. An empty local goes through
     * toBigDecimal(String) and becomes null. In the non-local branch, when both separators are
     * null the plain parser is used, which returns null on bad text and ignores scale.
     */
    public static void toBigDecimalParams(Object[] names, String thousandPoint, String decimalPoint, Long scale) throws PalioException {
	Current current = palio.Instance.getCurrent();
	for(int i=0;i<names.length;i++) {
	    String name = (String)names[i];
	    boolean localParam = name.charAt(0)=='@';
	    if(localParam) {
	        name = name.substring(1);
	        Object result = current.getLocalParam(name);
	        if (result != null && !result.equals("")) {
		    if (scale != null) current.setLocalParam(name, toBigDecimal((String) result, thousandPoint, decimalPoint, scale));
		    else current.setLocalParam(name, toBigDecimal((String) result, thousandPoint, decimalPoint));
		} else {
		   current.setLocalParam(name, toBigDecimal((String)result));
		}
	    } else {
		Object[] values = current.getParam(name);
		if(values!=null) {
		    for(int j=0;j<values.length;j++) {
		        if (values[j] != null && !values[j].equals("")) {
		            if(thousandPoint==null && decimalPoint==null) {
		               values[j] = toBigDecimal((String)values[j]);
		            } else {
		               if(scale!=null) values[j] = toBigDecimal((String)values[j], thousandPoint, decimalPoint, scale);
		               else values[j] =  toBigDecimal((String)values[j], thousandPoint, decimalPoint);
		            }
                        }
                    }
		}
	    }
        }
    }
    
    public static Date toDate(Date date) {
       return date; 
    }
    
    /**
     * Truncates to the chosen unit, and every mode clears the milliseconds. For example,
     * 14:37:52.250 with mode 4 gives 14:00:00.000. roundMode must not be null.
     */
    public static Date toDate(Date date, Long roundMode) throws PalioException {
       if(date==null) return null;
       
       int round = roundMode.intValue();
       
       Instance instance = Instance.getCurrent().getInstance();
       // The fields are read in the instance time zone and locale, so the truncation matches the
       // instance's wall-clock time, not the JVM default.
       Calendar cal = Calendar.getInstance(instance.getTimeZone(),instance.getLocale());
       cal.setTime(date);
       
       // round modes 1..6 truncate to year, month, day, hour, minute, second
       Calendar res;
       switch(round) {
         case 1:
            res = new GregorianCalendar(cal.get(Calendar.YEAR),Calendar.JANUARY,1,0,0,0);
            break;
         case 2:
            res = new GregorianCalendar(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),1,0,0,0);
            break;
         case 3:
            res = new GregorianCalendar(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DATE),0,0,0);
            break;
         case 4:
            res = new GregorianCalendar(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DATE),cal.get(Calendar.HOUR_OF_DAY),0,0);
            break;
         case 5:
            res = new GregorianCalendar(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DATE),cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),0);
            break;
         case 6:
            res = new GregorianCalendar(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DATE),cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND));
            break;
         default:
            // The message passed is the literal key text, not a label looked up through Messages.
            throw new PalioException("Error.InvalidScaleMode");
       }
       // The zone is set while the new calendar's fields are still unresolved, so getTime reads
       // them as wall-clock values in the instance time zone.
       res.setTimeZone(instance.getTimeZone());

       return res.getTime();
    }

    /**
     * Tries four formats in a fixed order and returns the first successful parse. When a string
     * fits more than one format, the earlier one takes priority. Null input, or input no format
     * accepts, returns null.
     */
    public static Date toDate(String date){
        if (date != null) {
            try {
                return Utils.timeStampFormat1.parse(date);
            }
            catch (ParseException ex) {
                try {
                    return Utils.timeStampFormat2.parse(date);
                }
                catch (ParseException ex2) {
                    try {
                        return Utils.dateFormat.parse(date);
                    }
                    catch (ParseException ex3) {
                        try {
                            return Instance.getCurrent().getInstance().getDateFormat().parse(date);
                        }
                        catch (ParseException ex4) {
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Uses a new lenient SimpleDateFormat each time with the instance locale. Leniency lets
     * out-of-range fields roll over; for example, month 13 becomes the first month of the next
     * year. A parse failure returns null.
     */
    public static Date toDate(String date, String format) {
        try {
            Instance instance = Instance.getCurrent().getInstance();
            SimpleDateFormat dFor = new SimpleDateFormat(format,instance.getLocale());
            dFor.setLenient(true);
            return dFor.parse(date);
        }
        catch (ParseException ex) {
            return null;
        }
    }

     /**
      * Builds the locale from one code used twice: lowercased as the language and uppercased as
      * the country. For example, "de" gives de_DE.
      */
     public static Date toDate(String date, String format, String language) {
        try {
            SimpleDateFormat dFor = new SimpleDateFormat(format,new Locale(language.toLowerCase(),language.toUpperCase()));
            dFor.setLenient(true);
            return dFor.parse(date);
        }
        catch (ParseException ex) {
            return null;
        }
    }

    public static String toString(String string) {
       return string;
    }
    
	 /**
	  * A Date reaching this overload through an Object reference is sent to toString(Date), so it
	  * uses the instance date format instead of Date.toString().
	  */
	 public static String toString(Object object) {
		 if (object!=null) {
			 if(object instanceof Date) return toString((Date)object);
			 return object.toString();
		 }
		 return null;
	 }

    public static String toString(Date date) {
		return date!=null ? Instance.getCurrent().getInstance().getDateFormat().format(date) : null;
    }

    public static String toString(Date date, String format){
        return date!=null ? new SimpleDateFormat(format,palio.Instance.getCurrent().getInstance().getLocale()).format(date) : null;
    }

    public static String toString(Date date, String format, String language){
        return date!=null ? new SimpleDateFormat(format,new Locale(language.toLowerCase(),language.toUpperCase())).format(date) : null;
    }

    public static String toString(Long number) {
       return number!=null ? number.toString() : null;
    }
    
    public static String toString(BigDecimal number) {
    	return number!=null ? number.toString() : null;
    }

    /**
     * Formats from the unscaled digits and the scale. pos counts the integer digits still to come:
     * a thousand separator is added whenever pos is a positive multiple of 3, and the decimal
     * separator when it reaches 0. For example, 1234567.89 has digits "123456789", scale 2 and pos
     * 7, and yields "1,234,567.89".
     */
    public static String toString(BigDecimal number, String thousandPoint, String decimalPoint){
       if(number==null) return null;
       int signum = number.signum();
	   number = number.abs();

       String src = number.unscaledValue().toString();
       int pointPos = number.scale();
       int len = src.length();
       int pos = len - pointPos;
       StringBuffer val = new StringBuffer(128);
       if (pos > 0) {
          for (int i = 0; i < len; i++) {
             val.append(src.charAt(i));
             pos--;
             if (thousandPoint != null && pos > 0 && pos % 3 == 0) val.append(thousandPoint);
             else if (pos == 0 && pointPos > 0) val.append(decimalPoint);
          }
       }
       else {
          val.append('0').append(decimalPoint);
          while (pos++ < 0) {
             val.append('0');
          }
          val.append(src);
       }
       // The digits were taken from abs(), so the minus sign is added back here at the front.
       if (signum == -1) val.insert(0,'-');

       return val.toString();
    }
	/**
	 * With round false the value is cut toward zero to the scale first, so the half-even step that
	 * follows has nothing left to round. For example, 2.567 at scale 2 gives 2.56, whereas round
	 * true gives 2.57. round and scale must not be null.
	 */
	public static String toString(BigDecimal number, String thousandPoint, String decimalPoint, Long scale, Boolean round){
    	if (!round && number.compareTo(new BigDecimal(0)) != 0) {
			number = number.setScale(scale.intValue(), BigDecimal.ROUND_DOWN);
		}
		return toString(number,thousandPoint,decimalPoint,scale);
	}

    /**
     * new DecimalFormat(pattern) takes its separator symbols from the JVM default locale, not from
     * the instance settings.
     */
    public static String toString(BigDecimal number, String pattern){
      if(number==null) return null;
      DecimalFormat df = new DecimalFormat(pattern);
      return df.format(number);
    }
    
    /**
     * Rounds half-even before formatting. For example, at scale 2, 2.345 becomes 2.34 and 2.355
     * becomes 2.36.
     */
    public static String toString(BigDecimal number, String thousandPoint, String decimalPoint, Long scale){
    	return number!=null ? toString(number.setScale(scale.intValue(), BigDecimal.ROUND_HALF_EVEN),thousandPoint,decimalPoint) : null;
    }

    public static String toString(byte[] data, String charset) throws UnsupportedEncodingException {
        return data!=null ? new String(data,charset) : null;
    }

    /**
     * Uses the platform default charset; the overload with a charset name fixes the decoding.
     */
    public static String toString(byte[] data) {
        return data!=null ? new String(data) : null;
    }

    public static byte[] toBytes(String data, String charset) throws UnsupportedEncodingException {
        return data!=null ? data.getBytes(charset) : null;
    }

    public static byte[] toBytes(String data) {
        return data!=null ? data.getBytes() : null;
    }

    /**
     * Scale, thousand separator and decimal separator all come from the instance's currency
     * settings. Rounding is half-even.
     */
    public static String toCurrency(BigDecimal number){
		Instance instance = Instance.getCurrent().getInstance();
        return number!=null ? toString(number.setScale(instance.getCurrencyScale(), BigDecimal.ROUND_HALF_EVEN),instance.getCurrencyThousand(),instance.getCurrencyDecimal()) : null;
    }

    public static String toString(Boolean value){
        // null maps to "N", the same as FALSE, so toBoolean(toString(x)) returns FALSE for a null
        // x.
        return value!=null ? (value.booleanValue() ? "Y" : "N") : "N";
    }

    /**
     * Joins elements with a bare comma. A null element is written as "null", and a null or empty
     * array returns null. For example, [1,"a",null] gives "1,a,null".
     */
    public static String toString(Object[] objects){
        if(objects==null || objects.length==0) return null;
        StringBuffer buf = new StringBuffer(512);
        int last = objects.length - 1;
        for(int i=0;i<last;i++){
            buf.append(objects[i]).append(',');
        }
        buf.append( objects[last] );
        return buf.toString();
    }

    public static Boolean toBoolean(String value){
        // Only the exact string "Y" is true; "y", "yes" and null are all false.
        return value!=null ? (value.equals("Y") ? Boolean.TRUE : Boolean.FALSE) : Boolean.FALSE;
    }

    public static Long toLong(Long number) {
      return number;
    }
   
    /**
     * Invalid text returns null, and so does null input, because new Long(null) throws
     * NumberFormatException.
     */
    public static Long toLong(String number){
      try {
        return new Long(number);
      }
      catch (NumberFormatException ex) {
        return null;
      }
    }

    public static Long toLong(BigDecimal number) {
      // longValue drops any fraction, for example 12.9 gives 12. Values outside the long range
      // keep only their low-order 64 bits.
      return number!=null ? new Long(number.longValue()) : null;
    }
    
    public static BigDecimal toBigDecimal(BigDecimal number){
      return number;
    }
    
    public static BigDecimal toBigDecimal(BigDecimal number, Long scale){
        return number!=null ? number.setScale(scale.intValue(), BigDecimal.ROUND_HALF_EVEN) : null;
    }

    /**
     * Bad text returns null here, whereas the separator-aware overload throws PalioException.
     */
    public static BigDecimal toBigDecimal(String number) {
      if(number==null) return null;
       try {
          return new BigDecimal(number);
       }
       catch (NumberFormatException ex) {
          return null;
       }
    }

    /**
     * Rewrites the text before parsing: thousand-separator characters are dropped,
     * decimal-separator characters become '.', and everything else is kept. Only the first
     * character of each separator string counts. For example, "1.234,56" with "." and "," becomes
     * "1234.56". The thousand separator is tested first, so it wins when both separators are the
     * same character.
     */
    public static BigDecimal toBigDecimal(String number, String thousandPoint, String decimalPoint) throws PalioException {
       if(number==null) return null;
       try {
          // Without a thousand separator the NUL character is used as a placeholder, so no
          // ordinary input character is dropped.
          char thoPoint = thousandPoint!=null ? thousandPoint.charAt(0) : 0;
          char decPoint = decimalPoint!=null ? decimalPoint.charAt(0) : '.';
          StringBuffer buf = new StringBuffer(128);
          int len=number.length();
          for(int i=0;i<len;i++) {
             char sign = number.charAt(i);
             if(sign==thoPoint) {
                // thousand separators are skipped
             } else if(sign==decPoint) {
                buf.append('.');
             } else {
                buf.append(sign);
             }
          }
          return new BigDecimal(buf.toString());
       }
       catch (NumberFormatException ex) {
          throw new PalioException(ex);
       }
    }
    
    /**
     * Parses with the separators, then sets the scale with half-even rounding. scale must be
     * non-null whenever the text is non-null.
     */
    public static BigDecimal toBigDecimal(String number, String thousandPoint, String decimalPoint, Long scale) throws PalioException {
		BigDecimal val = toBigDecimal(number, thousandPoint, decimalPoint);
        return val!=null ? val.setScale(scale.intValue(), java.math.BigDecimal.ROUND_HALF_EVEN) : null;
    }

    public static BigDecimal toBigDecimal(Long number) {
      return number!=null ? BigDecimal.valueOf(number.longValue()) : null;
    }

    /**
     * A null condition counts as false, so codeFalse runs and must be non-null.
     */
    public static void _if(Boolean condition, PalioCode codeTrue, PalioCode codeFalse) throws PalioException {
       if(condition!=null && condition.booleanValue() ) PalioCompiler.execute(codeTrue.code);
       else PalioCompiler.execute(codeFalse.code);
    }

    public static void _if(Boolean condition, PalioCode codeTrue) throws PalioException {
       if(condition!=null && condition.booleanValue() ) PalioCompiler.execute(codeTrue.code);
    }

    /**
     * Only chooses between the two values; both have already been evaluated by the caller.
     */
    public static Object _if(Boolean condition, Object objectTrue, Object objectFalse) {
        return condition!=null && condition.booleanValue() ? objectTrue : objectFalse;
    }

    public static void _return() throws ReturnException {
        _return(null);
    }
    
    /**
     * Ends the running code by throwing ReturnException with the value. _try rethrows it, so a
     * return inside a try body is not treated as an error.
     */
    public static void _return(Object o) throws ReturnException {
        throw new ReturnException(o);
    }
   
   /**
    * Reads the condition param before every pass and stops on null or false, so the body must
    * change it to end the loop. A value that is not a Boolean fails the cast.
    */
   public static void _for(String conditionParam, PalioCode code) throws PalioException {
      Current current = palio.Instance.getCurrent();
      boolean localParam = conditionParam.charAt(0)=='@';
      if(localParam) conditionParam = conditionParam.substring(1);
      Object value;
      while(true) {
         if(localParam) {
            value = current.getLocalParam(conditionParam);
         } else {
            Object[] tmp = current.getParam(conditionParam);
            value = tmp!=null ? tmp[0] : null;
         }
         if(value==null || !((Boolean)value).booleanValue()) break;
         else {
            PalioCompiler.execute(code.code);
         }
      }
   }

   /**
    * Assigns each element to the loop param before running the body. After the loop the param
    * keeps the last element. Array elements are stored unwrapped for non-local params.
    */
   public static void _for(String paramName, Collection loopList, PalioCode code) throws PalioException {
      if(loopList==null) return;
      Current current = palio.Instance.getCurrent();
      boolean localParam = paramName.charAt(0)=='@';
      if(localParam) paramName = paramName.substring(1);
      for( Object value : loopList ) {
         if(localParam) current.setLocalParam(paramName,value);
         else current.setParam(paramName, value instanceof Object[] ? (Object[])value : new Object[]{value});
         PalioCompiler.execute(code.code);
      }
   }
   
   /**
    * The condition is checked before each element, so it must be true at the start and the body
    * can set it false to stop early. A missing non-local condition, or a null slot 0, also stops
    * the loop.
    */
   public static void _for(String paramName, Collection loopList, String conditionParam, PalioCode code) throws PalioException {
      if(loopList==null) return;
      Current current = palio.Instance.getCurrent();
      boolean localParam = paramName.charAt(0)=='@';
      if(localParam) paramName = paramName.substring(1);
      boolean localConditionParam = conditionParam.charAt(0)=='@';
      if(localConditionParam) conditionParam = conditionParam.substring(1);
      for( Object value : loopList ) {
         if(localConditionParam) {
            Boolean localCondition = (Boolean)current.getLocalParam(conditionParam);
            if(localCondition==null || !localCondition.booleanValue()) break;
         } else {
            Object[] condition = current.getParam(conditionParam);
            if(condition==null || condition[0]==null || !((Boolean)condition[0]).booleanValue()) break;
         }
         if(localParam) current.setLocalParam(paramName,value);
         else current.setParam(paramName,value instanceof Object[] ? (Object[])value : new Object[]{value});
         PalioCompiler.execute(code.code);
      }
   }
   
   /**
    * hasNext() is tested before the counter, and the counter is tested before next(), so no
    * element is taken beyond the cap. For example, five elements with a cap of 3 run three times,
    * and a cap of 0 or less runs none.
    */
   public static void _for(String paramName, Collection loopList, Long maxIterations, PalioCode code) throws PalioException {
      if(loopList==null || maxIterations==null) return;
      Current current = palio.Instance.getCurrent();
      boolean localParam = paramName.charAt(0)=='@';
      if(localParam) paramName = paramName.substring(1);
      Object value;
      Iterator iter = loopList.iterator();
      int toDo = maxIterations.intValue();
      while( iter.hasNext() && toDo-->0 ) {
         value = iter.next();
         if(localParam) current.setLocalParam(paramName,value);
         else current.setParam(paramName, value instanceof Object[] ? (Object[])value : new Object[]{value});
         PalioCompiler.execute(code.code);
      }
   }
	
   /**
    * Starts a ListIterator at size() and walks it backwards, so the last element is visited first.
    */
   public static void forRev(String paramName, List loopList, PalioCode code) throws PalioException {
      if(loopList==null) return;
      Current current = palio.Instance.getCurrent();
      boolean localParam = paramName.charAt(0)=='@';
      if(localParam) paramName = paramName.substring(1);
      Object value;
      for(ListIterator iter = loopList.listIterator(loopList.size());iter.hasPrevious();) {
         value = iter.previous();
         if(localParam) current.setLocalParam(paramName,value);
         else current.setParam(paramName, value instanceof Object[] ? (Object[])value : new Object[]{value});
         PalioCompiler.execute(code.code);
      }
   }
	
	/**
	 * The enumeration is used up by the loop and cannot be iterated again.
	 */
	public static void _for(String paramName, Enumeration enumeration, PalioCode code) throws PalioException {
      if(enumeration==null) return;
      Current current = palio.Instance.getCurrent();
      boolean localParam = paramName.charAt(0)=='@';
      if(localParam) paramName = paramName.substring(1);
      Object value;
      while( enumeration.hasMoreElements() ) {
         value = enumeration.nextElement();
         if(localParam) current.setLocalParam(paramName,value);
         else current.setParam(paramName, value instanceof Object[] ? (Object[])value : new Object[]{value});
         PalioCompiler.execute(code.code);
      }
   }
		
   /**
    * The length bound is tested first, so the counter is only decremented for slots that exist.
    * For example, two slots with a cap of 5 run twice.
    */
   public static void _for(String paramName, Object[] loopTable, Long maxIterations, PalioCode code) throws PalioException {
      if(loopTable==null || maxIterations==null) return;
      Current current = palio.Instance.getCurrent();
      boolean localParam = paramName.charAt(0)=='@';
      if(localParam) paramName = paramName.substring(1);
      int toDo = maxIterations.intValue();
      for(int i=0; i<loopTable.length && toDo-->0; i++) {
         if(localParam) current.setLocalParam(paramName,loopTable[i]);
         else current.setParam(paramName, (loopTable[i] instanceof Object[] ? (Object[])loopTable[i] : new Object[]{loopTable[i]}));
         PalioCompiler.execute(code.code);
      }
   }
   
   public static void _for(String paramName, Object[] loopTable, PalioCode code) throws PalioException {
      if(loopTable==null) return;
      Current current = palio.Instance.getCurrent();
      boolean localParam = paramName.charAt(0)=='@';
      if(localParam) paramName = paramName.substring(1);
      for(int i=0;i<loopTable.length;i++) {
         if(localParam) current.setLocalParam(paramName,loopTable[i]);
         else current.setParam(paramName, (loopTable[i] instanceof Object[] ? (Object[])loopTable[i] : new Object[]{loopTable[i]}));
         PalioCompiler.execute(code.code);
      }
   }
	
	/**
	 * Walks from the last index down to 0; an empty array runs no passes.
	 */
	public static void forRev(String paramName, Object[] loopTable, PalioCode code) throws PalioException {
      if(loopTable==null) return;
      Current current = palio.Instance.getCurrent();
      boolean localParam = paramName.charAt(0)=='@';
      if(localParam) paramName = paramName.substring(1);
      for(int i=loopTable.length-1; i>=0;i--) {
         if(localParam) current.setLocalParam(paramName,loopTable[i]);
         else current.setParam(paramName, (loopTable[i] instanceof Object[] ? (Object[])loopTable[i] : new Object[]{loopTable[i]}));
         PalioCompiler.execute(code.code);
      }
   }

   /**
    * Runs the body a fixed number of times; zero or a negative count runs none.
    */
   public static void _for(Long iterCount, PalioCode code) throws PalioException {
      int len = iterCount.intValue();
      for(int i=0; i<len; i++) {
         PalioCompiler.execute(code.code);
      }
   }

   /**
    * The ReturnException clause must come before the Throwable clause so that returns pass
    * through. Any other failure is stored as the last exception for the catch code to read, and is
    * cleared in finally even if the catch code throws.
    */
   public static void _try(PalioCode code, PalioCode catchCode) throws PalioException {
      try {
         PalioCompiler.tryExecute(code.code);
      }
      catch(ReturnException e) {
          throw e;
      }
      catch(Throwable e) {
         palio.Instance.getCurrent().setLastException(e);
         try {
            PalioCompiler.execute(catchCode.code);
         } finally {
            palio.Instance.getCurrent().setLastException(null);
         }
      }
   }

   /**
    * finallyCode runs on every path: after normal completion, after a return, and after the catch
    * code has run or failed.
    */
   public static void _try(PalioCode code, PalioCode catchCode, PalioCode finallyCode) throws PalioException {
      try {
         PalioCompiler.tryExecute(code.code);
      }
      catch(ReturnException e) {
          throw e;
      }
      catch(Throwable e) {
         palio.Instance.getCurrent().setLastException(e);
         try {
            PalioCompiler.execute(catchCode.code);
         } finally {
            palio.Instance.getCurrent().setLastException(null);
         }
      } finally {
         PalioCompiler.execute(finallyCode.code);
      }
   }

	/**
	 * values and signs run in parallel, with true adding the term and false subtracting it,
	 * starting from 0. For example, [10,3,4] with [true,false,true] gives 11. Every value must be
	 * a Long, and long overflow wraps silently.
	 */
	public static Long _addLong(Object[] values, boolean[] signs) {
		long value = 0L;
		for(int i=0;i<values.length;i++) {
			if( signs[i] ) value += ((Long)values[i]).longValue();
			else value -= ((Long)values[i]).longValue();
		}
		return new Long(value);
	}

      /**
       * Keeps BigDecimal terms and Long terms in separate sums and merges them at the end. For
       * example, [1.5, 2L, 0.25] with [true,false,true] gives big 1.75 and value -2, for -0.25.
       * Non-BigDecimal values must be Long. With no BigDecimal term the result has scale 0.
       */
      public static BigDecimal _addBigDecimal(Object[] values, boolean[] signs) {
		long value = 0L;
	    BigDecimal big = null;
		for (int i = 0; i < values.length; i++) {
			if(values[i] instanceof BigDecimal) {
				if(big == null) {
					if( signs[i] ) big = (BigDecimal)values[i];
					else big = ((BigDecimal)values[i]).negate();
				} else {
					if( signs[i] ) big = big.add((BigDecimal)values[i]);
					else big = big.subtract((BigDecimal)values[i]);				
				}
			} else {
				if( signs[i] ) value += ((Long)values[i]);
				else value -= ((Long)values[i]);
			}
		}
	    if(big==null) return BigDecimal.valueOf(value);
		else if(value==0L) return big;
		else return big.add(BigDecimal.valueOf(value));
      }

	/**
	 * The product starts at 1, so an empty array returns 1. Overflow wraps silently.
	 */
	public static Long _multiplyLong(Object[] values) {
		long value = 1L;
		for(int i=0;i<values.length;i++) {
			value *= ((Long)values[i]).longValue();
		}
		return new Long(value);
	}

        /**
         * A true sign multiplies and a false sign divides. A first BigDecimal divisor gives 1/x to
         * 16 significant digits (DECIMAL64). Later divisions keep big's current scale with
         * half-even rounding. Long divisors are applied at once, but Long multipliers are saved
         * and applied at the end. For example, [2.00, 3L, 4L] with [true,false,true] gives 2.00/3
         * = 0.67, then 0.67*4 = 2.68.
         */
        public static BigDecimal _multiplyBigDecimal(Object[] values, boolean[] signs) {
		long value = 1L;
        BigDecimal big = null;
		for(int i=0;i<values.length;i++) {
			if(values[i] instanceof BigDecimal) {
				BigDecimal x = (BigDecimal)values[i];
				if(big == null) {
					if( signs[i] ) big = x;
					else big = BigDecimal.valueOf(1L).divide(x, MathContext.DECIMAL64);
				} else {
					if( signs[i] ) big = big.multiply(x);
					else big = big.divide(x, BigDecimal.ROUND_HALF_EVEN);				
				}
			} else {
				long x = (Long)values[i];
				if( signs[i] ) value *= x;
				else big = big!=null ? big.divide(BigDecimal.valueOf(x), BigDecimal.ROUND_HALF_EVEN) : BigDecimal.valueOf(1L).divide(BigDecimal.valueOf(x), MathContext.DECIMAL64);
			}
		}
		if(big==null) return BigDecimal.valueOf(value);
		else if(value==1L) return big;
		else return big.multiply(BigDecimal.valueOf(value));
	}

	public static Long defaultPageID() {
		return palio.Instance.getCurrent().getInstance().getDefaultPageID();
	}

	public static Long currentPage() {
		return palio.Instance.getCurrent().getPageID();
	}

   /**
    * This is the same Long that executeSynchronized locks on and that ThreadExecutor puts in its
    * thread name.
    */
   public static Long currentObject() {
      return palio.Instance.getCurrent().getObjectID();
   }

   
   public static String currentInstance() {
      return palio.Instance.getCurrent().getInstance().getName();
   }
   
   /**
    * Array clone is shallow: a new array holding the same element references.
    */
   public static Object[] clone(Object[] table) {
      return table.clone();
   }
   
   /**
    * LinkedList.clone copies the list structure but not the elements.
    */
   public static LinkedList clone(LinkedList list) {
      return (LinkedList)list.clone();
   }

    public String javaClass(Object object) {
        return object.getClass().getName();
    }
	
/******************/
/* ALIASES */
/******************/
   
   public static void condition(Boolean condition, PalioCode codeTrue, PalioCode codeFalse) throws PalioException {
     // Forwards to _if; a null condition runs codeFalse.
     _if(condition, codeTrue, codeFalse);
   }

   public static void condition(Boolean condition, PalioCode codeTrue) throws PalioException {
     _if(condition, codeTrue);
   }

   public static Object condition(Boolean condition, Object objectTrue, Object objectFalse) {
        return _if(condition, objectTrue, objectFalse);
    }
	
	/**
	 * Forwards to the condition-param loop, which re-reads the param before each pass.
	 */
	public static void loop(String conditionParam, PalioCode code) throws PalioException {
		_for(conditionParam, code);
	}

   public static void loop(String paramName, Collection loopList, PalioCode code) throws PalioException {
		_for(paramName, loopList, code);
	}
	
	public static void loop(String paramName, Object[] loopTable, PalioCode code) throws PalioException {
		_for(paramName, loopTable, code);
	}
	
	public static void loop(Long iterCount, PalioCode code) throws PalioException {
		_for(iterCount, code);
	}

   /**
    * Page is not imported and is not in java.lang, so it resolves to the class of that name in
    * this package.
    */
   public static String mediaURL(Object ID){
      return Page.mediaURL(ID);
   }
   
   public static String jsURL(Object fileName){
      return Page.jsURL(fileName);
   } 

   public static String pageURL(String protocol, Object ID, Object rowID, String additionalParams){
       return Page.pageURL(protocol, ID, rowID, additionalParams);
   }
   
   public static String pageURL(String protocol, Object ID, String additionalParams){
       return Page.pageURL(protocol, ID, additionalParams);
   }

   public static String pageURL(String protocol, Object ID, Object rowID){
       return Page.pageURL(protocol, ID, rowID);
   }

   public static String pageURL(String protocol, Object ID){
       return Page.pageURL(protocol, ID);
   }

   public static String pageURL(Object ID, Object rowID, String additionalParams){
	  return Page.pageURL(ID, rowID, additionalParams);
   }
   
   public static String pageURL(Object ID, String additionalParams){
	  return Page.pageURL(ID, additionalParams);
   }

   public static String pageURL(Object ID, Object rowID){
	  return Page.pageURL(ID, rowID);
   }

   public static String pageURL(Object ID){
	  return Page.pageURL(ID);
   }
   
   /**
    * The shorter overloads pass null for the title and code they omit.
    */
   public static void redirect(String URL, String title, PalioCode code) throws PalioException {
       Page.redirectObject(URL, title, code);
   }
      
   public static void redirect(String URL, String title) throws PalioException {
       Page.redirectObject(URL, title, null);
   }
      
   public static void redirect(String URL) throws PalioException {
       Page.redirectObject(URL, null, null);
   }

   public static void lastError(){
      // Error names this package's class, which takes precedence over java.lang.Error in this
      // file.
      Error.stackTrace();
   }
   
   /**
    * isNull is chosen by the static type Object here, so only null and "" count as null; an empty
    * collection or array runs no code.
    */
   public static void ifNull(Object object, PalioCode code) throws PalioException {
	   if(isNull(object)) PalioCompiler.execute(code.code);
   }

   public static void ifNotNull(Object object, PalioCode code) throws PalioException {
	   if(isNotNull(object)) PalioCompiler.execute(code.code);
   }
   
   /**
    * codeFalse runs whenever the value is neither null nor "", so both blocks must be non-null.
    */
   public static void ifNull(Object object, PalioCode codeTrue, PalioCode codeFalse) throws PalioException {
	   if(isNull(object)) PalioCompiler.execute(codeTrue.code);
	   else PalioCompiler.execute(codeFalse.code);
   }

   public static void ifNotNull(Object object, PalioCode codeTrue, PalioCode codeFalse) throws PalioException {
	   if(isNotNull(object)) PalioCompiler.execute(codeTrue.code);
	   else PalioCompiler.execute(codeFalse.code);
   }

}
