package meez.androidsupport;

import android.annotation.TargetApi;

@TargetApi( 4 )
public class Extension extends BaseANE {
	
	public Extension() {
		super( "FacebookANE" );
	}

 
}
