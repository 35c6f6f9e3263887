// Stand-in for the game's screen: the Cocos2d-x engine that runs the game here is not part of this project.
package org.cocos2dx.javascript;

import android.app.Activity;

/**
 * Only its class name matters to the tests, which check it starts next.
 */
public class AppActivity extends Activity {
}
