package meez.sticker;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;

import java.util.Map;

import meez.facebook.BaseFREContext;

/**
 * Base native extension with a single context, made with the extension: createContext returns it,
 * and it serves the functions that subclasses register, usually in initialize().
 */
public class BaseANE implements FREExtension
{
	protected final String tag;
	protected final BaseFREContext activeCtx;
	protected final Map<String, FREFunction> functions;

	public BaseANE(String tag)
	{
		this.activeCtx = new BaseFREContext(tag);
		this.tag = "[" + tag + "]";
		this.functions = activeCtx.getFunctions();
	}

	/**
	 * A function of {@link #activeCtx}; its argument count is checked before it executes.
	 */
	public abstract class BaseFREFunction extends BaseFREContext.BaseFREFunction
	{
		public BaseFREFunction(String name, Class[] paramTypes)
		{
			activeCtx.super(name, paramTypes);
		}
	}

	protected void register(BaseFREFunction function)
	{
		activeCtx.register(function);
	}

	@Override
	public void initialize() { }

	@Override
	public FREContext createContext(String contextType)
	{
		return activeCtx;
	}

	@Override
	public void dispose()
	{
		activeCtx.dispose();
	}
}
