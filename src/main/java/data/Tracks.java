package data;

import com.rs.IslamicRingtones.R;

/**
 * The image shown beside each track; entry i goes with the i-th audio asset.
 */
public class Tracks {
    public static final int[] items = {R.drawable.track_1, R.drawable.track_2, R.drawable.track_3};
}
