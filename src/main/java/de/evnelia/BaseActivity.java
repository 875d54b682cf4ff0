/*
 * Common AppCompatActivity base type for the app's screens; it adds no members of its own.
 */
package de.evnelia;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {
}
