package meez.androidsupport;

import android.annotation.TargetApi;

import meez.sticker.BaseANE;

@TargetApi( 4 )
public class Extension extends BaseANE {
	
	public Extension() {
		super( "FacebookANE" );
	}

 
}
