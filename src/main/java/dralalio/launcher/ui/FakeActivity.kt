/*
 * An AppCompatActivity with no behavior beyond its base class.
 */
package dralalio.launcher.ui

import androidx.appcompat.app.AppCompatActivity

class FakeActivity : AppCompatActivity()
