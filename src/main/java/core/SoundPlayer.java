/*
 * Plays raw sound resources through a SoundPool of at most two streams. It keeps the loaded sound
 * id and the latest stream id for each resource, so stop ends only the last play of that resource.
 */
package core;

import android.content.Context;
import android.media.SoundPool;

import com.braladex.taxi.R;

import java.util.HashMap;
import java.util.Map;

/** Plays the app's short sounds; they are loaded up front so that the first play is heard. */
public class SoundPlayer {
    private final Context context;
    private final SoundPool pool = new SoundPool.Builder().setMaxStreams(2).build();
    private final Map<Integer, Integer> sounds = new HashMap<>();
    private final Map<Integer, Integer> streams = new HashMap<>();

    public SoundPlayer(Context context) {
        this.context = context;
        for (int res : new int[]{R.raw.new_order, R.raw.counter_up, R.raw.counter_down, R.raw.prepayment})
            sounds.put(res, pool.load(context, res, 1));
    }

    public void play(int res) {
        Integer sound = sounds.get(res);
        // Sounds outside the preloaded four are loaded on first use.
        if (sound == null) sounds.put(res, sound = pool.load(context, res, 1));
        // Volume 1 on both sides, priority 1, no loop, normal rate.
        streams.put(res, pool.play(sound, 1, 1, 1, 0, 1));
    }

    public void stop(int res) {
        Integer stream = streams.remove(res);
        if (stream != null) pool.stop(stream);
    }
}
