package com.privotec.publishingsdk.services;

/**
 * What the promotion page's web view asks of the game.
 */
public interface WebViewDelegate {
    /**
     * sourceFilePath names the sound file the page asks the game to play.
     */
    void onPlaySound(String sourceFilePath);

    void onStartAnimationEnded();
}
