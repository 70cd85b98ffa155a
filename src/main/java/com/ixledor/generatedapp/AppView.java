/*
 * Hosts one GameView, built with the same context, as this layout's only child, and hands it out
 * through a getter.
 */
package com.ixledor.generatedapp;

import android.content.Context;
import android.widget.FrameLayout;

import com.ixledor.app_wsretrospaceinvade1788385984783.GameView;

public final class AppView extends FrameLayout {
    private final GameView gameView;

    public AppView(Context context) {
        super(context);
        gameView = new GameView(context);
        // Both dimensions match the parent, so the game view fills this layout.
        addView(gameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public GameView getGameView() {
        return gameView;
    }
}
