/*
 * Shows the names from Env.stringList("Sounds") as list rows, lets the user preview each sound,
 * and stores the chosen one in App.preferences. When the view is created, each name that matches a
 * raw resource is loaded into its own SoundPool. The pool and sample ID are kept in soundIDs under
 * the row index. Play taps read that map, and onDestroyView releases the pools and empties it.
 * Selecting a row saves the name, notifies App and reloads the rows so the check mark moves.
 */
package jp.co.ixriria.ispeedfx.preferences

import android.media.SoundPool
import android.os.Bundle
import android.view.View
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.Env
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

class SoundFragment : NGListFragment() {

    val sounds: List<String>
    /**
     * Rows whose name has no matching raw resource get no entry, so tapping play on them does
     * nothing.
     */
    val soundIDs: MutableMap<Int, Pair<SoundPool?, Int?>> = mutableMapOf()

    // region life cycle

    init {
        sounds = Env.stringList("Sounds")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = context ?: return

        for(index in sounds.indices) {
            // The resource name is the text before the first dot, for example "chime.mp3" looks up
            // raw/chime, and the "raw/" type in the name takes precedence over the default type
            // argument.
            val identifier = resources.getIdentifier(
                "raw/${sounds[index].split(".")[0]}",
                "string",
                context.packageName
            )

            // とりあえず音を全部ロードする
            // getIdentifier returns 0 when no resource matches, so that row is skipped.
            if (identifier != 0) {
                // Each sound gets its own pool, so onDestroyView has to release every one.
                val soundPool = SoundPool.Builder().build()
                // The returned sample ID is what play() needs later.
                val soundID = soundPool?.load(context, identifier, 0)
                soundIDs[index] = Pair(soundPool, soundID)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The map is cleared along with the pools, so a tap after this finds no entry and a
        // recreated view loads everything again.
        soundIDs.values.forEach { it.first?.release() }
        soundIDs.clear()
    }

    // endregion

    // region implement

    override fun heightForRow(index: Int): Int {
        return 50.dpToPx()
    }

    override fun numberOfRows(): Int {
        return sounds.count()
    }

    override fun onSetupRow(row: NGListRow, index: Int) {
        val preferenceSoundRow = row as? PreferenceSoundRow ?: return
        var highlight = false
        // Row 0 is the fallback entry: it is checked when the preference is "none" or names a
        // sound that is not in the list.
        if (index == 0) {
            highlight = App.preferences.sound == "none" || sounds.indexOf(App.preferences.sound) < 0
        } else {
            highlight = sounds[index] == App.preferences.sound
        }

        preferenceSoundRow.sound = sounds[index]
        preferenceSoundRow.mainTitleLabel?.text = sounds[index].getLocalized()
        preferenceSoundRow.accessory?.visibility = if (highlight) View.VISIBLE else View.INVISIBLE

        // The fallback row has no sound to preview.
        if (index == 0) preferenceSoundRow.playButton?.visibility = View.INVISIBLE

        preferenceSoundRow.soundRowListener = object : PreferenceSoundRow.SoundRowListener {
            override fun onTapPlay(row: PreferenceSoundRow) {
                // The entry is looked up at tap time, not captured at setup, so taps after
                // onDestroyView do nothing.
                val soundID = soundIDs[index]?.second ?: return
                // Both channels play at full volume, with priority 0, no loop (0) and normal rate
                // (1.0).
                soundIDs[index]?.first?.play(soundID, 1.0F, 1.0f, 0, 0, 1.0F)
            }
        }
    }

    override fun onSelectRow(index: Int) {
        super.onSelectRow(index)
        App.preferences.sound = sounds[index]
        App.preferences.save()
        App.instance.didUpdatePreferences()
        // This re-runs onSetupRow for the visible rows, which moves the highlight to the new
        // choice.
        reloadData()
    }

    // endregion

    // region setup

    override fun titleType(): NGFragment.TitleType {
        return NGFragment.TitleType.TEXT
    }

    override fun titleText(): String? {
        return "PreferencesSound".getLocalized()
    }

    override fun enableBackNavigation(): Boolean = true

    override val layoutID: Int get() = R.layout.fragment_generic_list

    override fun rowLayoutID(index: Int): Int = R.layout.row_preference_sound

    // endregion
}
