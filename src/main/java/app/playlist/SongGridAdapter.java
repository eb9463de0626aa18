/*
 * Fills each grid cell with a ringtone's image and a name cut out of its file name, and draws an
 * overlay on the selected cell. Tapping a cell's name or image asks MainActivity to play that
 * track, records the position and calls notifyDataSetChanged, so every visible cell is redrawn
 * against the new selection. The overlay shows only while MainActivity reports that playback is
 * active. The set-as button checks that external storage is mounted, then hands the file name and
 * image to MainActivity's editor. setSongs must be called before the grid binds, because getCount
 * and getView read the list directly.
 */
package app.playlist;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rs.IslamicRingtones.R;
import com.ixletro.activity.MainActivity;

import util.AdBanner;
import util.Ringtone;
import util.AudioPlayer;

import java.util.List;

public class SongGridAdapter extends BaseAdapter {

    Activity activity;
    Context context;
    AudioPlayer helper;
    private LayoutInflater inflater = null;

    List<Ringtone> songs;
    TextView timeElapsedView, timeTotalView;
    private Handler handler = new Handler();
    SeekBar seekBar;
    /**
     * getView compares each row's position with this value to pick the layered drawable. The click
     * listeners and setSelectedPosition change it.
     */
    int selectedPosition = 2222;


    public SongGridAdapter(Context context, Activity activity, TextView timeElapsedView, TextView timeTotalView, SeekBar seekBar) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.activity = activity;
        this.timeElapsedView = timeElapsedView;
        this.timeTotalView = timeTotalView;
        this.seekBar = seekBar;
        helper = new AudioPlayer();
    }

    /**
     * The list is kept by reference, so later changes to it show on the next redraw.
     */
    public void setSongs(List<Ringtone> songs){
        this.songs = songs;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;

    }

    /**
     * This throws NullPointerException if setSongs has not been called yet.
     */
    public int getCount() {
        return songs.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        View vi = view;
        ViewHolder holderItem;
        // A new cell is inflated, gets its banner and caches its views in a ViewHolder tag. A
        // recycled cell reuses that holder, so findViewById runs once per inflated view.
        if (view == null) {
            vi = inflater.inflate(R.layout.gridview_item_layout, null);
            AdBanner adBanner = new AdBanner();
            adBanner.attach(vi.findViewById(R.id.rl_parent_of_list_item),context);
            holderItem = new ViewHolder();
            holderItem.playPauseButton = vi.findViewById(R.id.imageView_play_pause);
            holderItem.setAsButton = vi.findViewById(R.id.imageView_set_as);
            holderItem.songNameView = vi.findViewById(R.id.textView_song_name);

            vi.setTag(holderItem);
        } else {
            holderItem = (ViewHolder) vi.getTag();
        }

        // Recycled cells may still show another row's overlay, so every branch sets the image
        // again on each bind.
        if (position == selectedPosition) {

            // the selected item gets the overlay only while playback is active
            if (((MainActivity)context).isPlaying()) {
                Drawable[] layers = new Drawable[2];
                layers[0] = context.getResources().getDrawable(songs.get(position).getImageResId());
                layers[1] = context.getResources().getDrawable(R.drawable.overlay_image);
                LayerDrawable layerDrawable = new LayerDrawable(layers);

                holderItem.playPauseButton.setImageDrawable(layerDrawable);
            }

            else {
                Drawable[] layers = new Drawable[1];
                layers[0] = context.getResources().getDrawable(songs.get(position).getImageResId());
                LayerDrawable layerDrawable = new LayerDrawable(layers);

                holderItem.playPauseButton.setImageDrawable(layerDrawable);
            }
        }


        else {
            holderItem.playPauseButton.setImageDrawable(context.getResources().getDrawable(songs.get(position).getImageResId()));
        }

        // The anonymous listeners below need a final reference to this cell's holder.
        final ViewHolder current = holderItem;
        // Listeners are replaced on every bind, so a recycled cell always plays the position it
        // currently shows.
        holderItem.songNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)context).playTrack(position, songs.get(position).getSound());

                Drawable[] layers = new Drawable[2];
                layers[0] = context.getResources().getDrawable(songs.get(position).getImageResId());
                layers[1] = context.getResources().getDrawable(R.drawable.overlay_image);
                LayerDrawable layerDrawable = new LayerDrawable(layers);

                // The overlay is set at once for instant feedback. notifyDataSetChanged then
                // rebinds all cells, which removes the overlay from the previously selected one.
                current.playPauseButton.setImageDrawable(layerDrawable);
                selectedPosition = position;
                notifyDataSetChanged();

            }
        });

        holderItem.playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)context).playTrack(position, songs.get(position).getSound());


                Drawable[] layers = new Drawable[2];
                layers[0] = context.getResources().getDrawable(songs.get(position).getImageResId());
                layers[1] = context.getResources().getDrawable(R.drawable.overlay_image);
                LayerDrawable layerDrawable = new LayerDrawable(layers);

                current.playPauseButton.setImageDrawable(layerDrawable);
                selectedPosition = position;
                notifyDataSetChanged();
            }
        });

        holderItem.setAsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without mounted storage, only a toast is shown and the editor is not opened.
                if(isSdCardMounted()){

                    int songImage = songs.get(position).getImageResId();
                    callMainActivity(songs.get(position).getFileName(), songImage);
                } else {
                    Toast.makeText(context, "Please check your sdcard", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // set song name
        int pos =  songs.get(position).getFileName().indexOf("-");
        int pos2 =  songs.get(position).getFileName().indexOf(".mp3");
        String songName = songs.get(position).getFileName().substring(pos+1, pos2);
        holderItem.songNameView.setText(songName);


        return vi;
    }

    static class ViewHolder {
        ImageView playPauseButton;
        ImageView setAsButton;
        TextView songNameView;

    }

    /**
     * This casts the activity passed to the constructor, not the context, so that activity must be
     * a MainActivity or the cast throws ClassCastException.
     */
    private void callMainActivity(String name, int image) {
        ((MainActivity) activity).openRingtoneEditor(name, image);
    }


    /**
     * Only the exact MEDIA_MOUNTED state counts as present. Read-only or removed storage returns
     * false.
     */
    public boolean isSdCardMounted(){
        Boolean isSDPresent = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);

        if (isSDPresent == true){
            return true;

        }

        else {
            return false;
        }
    }



}
