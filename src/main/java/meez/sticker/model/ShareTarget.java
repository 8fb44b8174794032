/*
 * Describes an app that content can be shared to, by name and package, and matches content types
 * against the ordered list of types it supports.
 */
package meez.sticker.model;

import java.util.List;

public class ShareTarget{
  public final String appName;
  public final String packageName;
  
  /** A list of supported content-types in preferred order */
  public List<String> supportedContentTypes;
  
  public ShareTarget(String appName, String packageName, List<String> supportedContentTypes){
    this.appName = appName;
    this.packageName = packageName;
    this.supportedContentTypes = supportedContentTypes;
  }
  
  
  /**
   * Walks the target's own list in the outer loop, so its order wins: supported [png, gif] with
   * preferred {gif, png} returns png; returns null when nothing overlaps.
   */
  public String getPreferredContentType(String[] preferredContentTypes){
    for(int i=0; i<supportedContentTypes.size(); i++){
      String contentType = supportedContentTypes.get(i);
      for(int j=0; j<preferredContentTypes.length; j++){
        if(preferredContentTypes[j].equals(contentType)){
          return contentType;
        }
      }
    }
    return null;
  }
  
  public boolean isSupported(String contentType){
    return supportedContentTypes.indexOf(contentType)>=0;
  }
  
  @Override
  public String toString() {
    return "ShareTarget("+appName+", "+packageName+", "+supportedContentTypes+")";
  }
}
