/*
 * Immutable pair of an action string and an integer resource id, with a readable toString.
 */
package meez.sticker.model;

public class LinkItem {
  public final String action;
  public final int resourceId;
  
  public LinkItem(String action, int resourceId){
    this.action = action;
    this.resourceId = resourceId;
  }
  
  @Override
  public String toString() {
    return "Link(action='"+action+"', resourceId="+resourceId+")";
  }
}
