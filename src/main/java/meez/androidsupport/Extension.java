/*
 * Subclasses BaseANE, passing "FacebookANE" to its constructor, with nothing added.
 */
package meez.androidsupport;

import android.annotation.TargetApi;
import android.os.Build;

import meez.sticker.BaseANE;

@TargetApi( Build.VERSION_CODES.DONUT )
public class Extension extends BaseANE {
	
	public Extension() {
		super( "FacebookANE" );
	}

 
}
