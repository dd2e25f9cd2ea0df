// Stand-in for the host game's own activity class a.b.d.a.h, which ships with the game and
// cannot be had here. MainActivity only calls Activity's own onCreate and setContentView through it.
package a.b.d.a;

import android.app.Activity;

public class h extends Activity {
}
