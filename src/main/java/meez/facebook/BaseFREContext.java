package meez.facebook;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Base native extension context: functions are exposed through register, and initialize runs once,
 * lazily, before the first registered function executes.
 */
public class BaseFREContext extends FREContext
{
    public @interface FRE { }

    protected final String tag;
    protected Map<String, FREFunction> functions;
    protected boolean isInitialized = false;

    public BaseFREContext(String tag)
    {
        this.tag = "[" + tag + "]";
        this.functions = new HashMap<String, FREFunction>();
    }

    @Override
    public void dispose() { }

    /***
     * FRE functions are registered to an ActionScript instance of a native extension context.
     * Enforce initialization of the native extension context on the first function call.
     */

    public synchronized void ensureInitialized()
    {
        if (!this.isInitialized)
        {
            Log.d(this.tag, "ensureInitialized()");
            this.initialize();
            // The flag is set only after initialize returns, so if initialize throws, the next
            // function call runs it again.
            this.isInitialized = true;
        }
    }

    @Override
    public Map<String, FREFunction> getFunctions()
    {
        return this.functions;
    }

    protected void initialize() {}

    /***
     * Register a BaseFREFunction instance as the method sent to AS
     * @param function the function to expose under its name
     */

    public void register(final BaseFREFunction function)
    {
        Log.d(this.tag, "register(" + function.name + ")");
        // Registering a second function under the same name replaces the earlier wrapper in the
        // map.
        this.functions.put(function.name, new FREFunction()
        {
            @Override
            public FREObject call(FREContext freContext, FREObject[] freObjects)
            {
                BaseFREContext.this.ensureInitialized();
                return function.call(freContext, freObjects);
            }
        });
    }

    /**
     * Only the argument count is checked; the entries of paramTypes are never compared with the
     * actual argument types.
     */
    public abstract class BaseFREFunction implements FREFunction
    {

        protected String name = null;
        protected Class[] paramTypes = null;

        public BaseFREFunction(String name, Class[] paramTypes)
        {
            this.name = name;
            this.paramTypes = paramTypes;
        }

        protected abstract FREObject execute(FREObject[] freObjects)
                throws Exception;

        @Override
        public FREObject call(FREContext freContext, FREObject[] freObjects)
        {
            FREObject result = null;
            try
            {
                /***
                 * Validate the passed FREObject parameters before calling the execute method.
                 * Any failure is logged and results in a null return value.
                 */
                this.validate(freObjects);
                result = this.execute(freObjects);
            }
            catch (Throwable e)
            {
                // Any Throwable from validate or execute, errors included, stops here, so
                // ActionScript receives null instead of an exception.
                Log.e(BaseFREContext.this.tag, "[" + this.name + "] Could not retrieve passed FREObject params", e);
            }
            return result;
        }

        protected void validate(FREObject[] args)
        {
            // A null args array also throws here and is caught in call like any other failure.
            if (this.paramTypes.length != args.length)
            {
                /***
                 * Passed in parameter counts must be the same as the configured method parameter count
                 */
                throw new IllegalArgumentException("Parameter counter mis-match (expected=" + this.paramTypes.length + ",actual=" + args.length + ")");
            }
        }
    }
}
