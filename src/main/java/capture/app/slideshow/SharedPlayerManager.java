/*
 * Owns one ExoPlayer shared by slideshow pages; attachToPlayerView moves it between PlayerViews,
 * unhooking the previous view so one view shows it at a time.
 */
package capture.app.slideshow;

import android.content.Context;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

class SharedPlayerManager {

    private final ExoPlayer player;
    private PlayerView currentPlayerView;

    SharedPlayerManager(Context context) {
        player = new ExoPlayer.Builder(context).build();
    }

    ExoPlayer getPlayer() {
        return player;
    }

    void attachToPlayerView(PlayerView playerView) {
        // Reattaching the same view returns early, skipping a needless setPlayer.
        if (currentPlayerView == playerView) return;

        if (currentPlayerView != null) {
            currentPlayerView.setPlayer(null);
        }
        currentPlayerView = playerView;
        playerView.setPlayer(player);
    }

    void detachFromCurrentPlayerView() {
        if (currentPlayerView != null) {
            currentPlayerView.setPlayer(null);
            currentPlayerView = null;
        }
    }

    void stopAndClear() {
        player.stop();
        player.clearMediaItems();
    }

    void release() {
        // Detaches first so no view keeps the released player.
        detachFromCurrentPlayerView();
        player.release();
    }
}
