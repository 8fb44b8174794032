/*
 * Feeds a grid with sticker thumbnails for one player. The first observer to register starts a
 * background scan that pairs thumbnails with saved sticker files, sorts them, and swaps the list
 * in on the UI thread. Each cell decodes its thumbnail in a separate background task; the view
 * tag, set in getView and checked when decoding ends, keeps a recycled cell from showing the wrong
 * sticker.
 */
package meez.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import meez.player.PlayerInfo;
import meez.sticker.StickerCollectionHelper;
import meez.sticker.StickerResource;

public class StickerGridAdapter extends BaseAdapter{
  
  private static String TAG = "[StickerGridAdapter]";
  
  private Context context;
  private PlayerInfo player;
  private File thumbnailDir;
  private File savedStickersDir;
  private List<StickerResource> stickers;
  
  /**
   * Guards the one automatic fetch done when the first observer registers; later reloads go
   * through refreshAll.
   */
  private Boolean hasDoneInitialFetch;
  /**
   * Nearly grey filter drawn over stickers whose hasAvailable() is false, so they appear faded.
   */
  private ColorFilter unavailableFilter;

  public StickerGridAdapter(Context context, PlayerInfo player, File thumbnailDir, File savedStickersDir){
    this.context = context;
    this.player = player;
    this.thumbnailDir = thumbnailDir;
    this.savedStickersDir = savedStickersDir;
    
    this.stickers = null;
    this.hasDoneInitialFetch = false;

    ColorMatrix matrix = new ColorMatrix();
    matrix.setSaturation(0.1f);
    this.unavailableFilter= new ColorMatrixColorFilter(matrix);
  }
  
  /**
   * Scans off the UI thread and hands its list to onResourcesLoaded on the UI thread; on any
   * exception the adapter gets an empty list instead.
   */
  private void fetchStickerCollection(){  
    new AsyncTask<Void, Void, List<StickerResource>>(){
      private Exception error; 
      
      @Override
      protected List<StickerResource> doInBackground(Void... params) {
        List<StickerResource> result;
        try{
          File[] thumbnailFiles = thumbnailDir.listFiles();
          result = new ArrayList<StickerResource>();
          
          Map<String, List<File>> resources = StickerCollectionHelper.getSavedStickerIndex(
              savedStickersDir, player.id
          );
          
          // Only thumbnail names matching this pattern, built from the player id and avatar etag,
          // are listed; group 1 of the match is the sticker id.
          Pattern pattern = StickerCollectionHelper.getStickerThumbnailPattern(
              player.id, player.attribs.get("avatar.etag")
          );
          
          for(File thumbnailFile : thumbnailFiles){
            Matcher matcher = pattern.matcher(thumbnailFile.getName());
            if(matcher.matches()){
              String stickerId = matcher.group(1);
              StickerResource item = new StickerResource(stickerId);
              item.thumbnailRes = thumbnailFile;
              
              // Saved files are looked up by sticker id; a thumbnail with no saved files is still
              // listed, and saved files with no matching thumbnail are skipped.
              List<File> files = resources.get(stickerId);
              if(files!=null){
                for(File f : files){
                  item.addResourceFile(f, StickerCollectionHelper.getMediaType(f));
                }
              }
              
              result.add(item);
            }
          }
          
          // Most recently modified stickers come first
          Collections.sort(result, new Comparator<StickerResource>() {
            @Override
            public int compare(StickerResource lhs, StickerResource rhs) {
              long l = getLastModified(lhs);
              long r = getLastModified(rhs);
              // Descending order: lhs at 200 and rhs at 100 gives -1, so lhs is placed first.
              return l==r ? 0 : l>r ? -1 : 1;
            }
          });
          
        }catch(Exception e){
          Log.w(TAG, "Unable to load stickers", e);
          error = e;
          result = Collections.emptyList();
        }
        return result;
      }
      @Override
      protected void onPostExecute(List<StickerResource> result) {
        super.onPostExecute(result);
        if (error != null) {

        }
        Log.d(TAG, "Found "+result.size()+" stickers");
        onResourcesLoaded(result);
      }
    }.execute();
  }
  
  /**
   * Latest modification time over the sticker's resource files; a sticker with no content types
   * stays at 0 and sorts last.
   */
  private long getLastModified(StickerResource r){
    long lastModified = 0;
    for(String type : r.getAvailableContentTypes()){
      File file = r.getResourceFile(type);
      lastModified = Math.max(lastModified, file.lastModified());
    }
    return lastModified;
  }
  
  /**
   * Decodes the full thumbnail file in the background; if decoding fails, decodeFile returns null
   * and the cell's image is cleared.
   */
  private void loadThumbnailImage(ImageView imageView, StickerResource item){
    new AsyncTask<ImageView, Void, Bitmap>(){

      @Override
      protected Bitmap doInBackground(ImageView... params) {
        BitmapFactory.Options options =new BitmapFactory.Options();
        return BitmapFactory.decodeFile(item.thumbnailRes.getAbsolutePath(), options);
      }
      
      @Override
      protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        // A view recycled for another sticker meanwhile keeps that sticker's thumbnail
        if (imageView.getTag() == item) {
          imageView.setImageBitmap(result);
        }
      }
    }.execute(imageView);
  }
  
  /**
   * Replaces the whole list and notifies observers, so the grid redraws from the new data.
   */
  private void onResourcesLoaded(List<StickerResource> resources){
    this.stickers = resources;
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    // Reports no items until the first fetch completes, since stickers starts out null.
    return stickers == null ? 0 : stickers.size();
  }

  @Override
  public Object getItem(int position) {
    return stickers.get(position);
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }
  
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    Log.d(TAG, "getView("+position+","+convertView+")");
    ImageView imageView;
    // New cells are white-backed squares cropped to fill; recycled cells keep those settings.
    if(convertView==null){
      imageView = new SquareImageView(context);
      imageView.setBackgroundColor(0xFFFFFFFF);
      imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }else{
      imageView = (ImageView)convertView;
    }
    StickerResource item = stickers.get(position);
    
    // Reload only when the view shows no bitmap or belongs to another sticker
    BitmapDrawable drawable = (BitmapDrawable)imageView.getDrawable();
    if(!(drawable!=null && drawable.getBitmap()!=null && imageView.getTag()==item)){
      Log.d(TAG, "setItem("+item+")");
      imageView.setTag(item);
      // Set only when the cell is rebound, together with the tag the thumbnail loader compares
      // against.
      imageView.setColorFilter(item.hasAvailable() ? null : unavailableFilter);
      loadThumbnailImage(imageView, item);
    }
    
    return imageView;
  }
  
  /**
   * Starts another background scan; the list shown stays unchanged until that scan completes.
   */
  public void refreshAll(){
    fetchStickerCollection();
  }
  
  @Override
  public void registerDataSetObserver(DataSetObserver observer) {
    super.registerDataSetObserver(observer);
    // The fetch waits until an observer attaches, normally when the adapter is set on a view, and
    // happens at most once here.
    if(!hasDoneInitialFetch){
      hasDoneInitialFetch = true;
      fetchStickerCollection();
    }
  }
}
