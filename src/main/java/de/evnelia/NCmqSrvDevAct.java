package de.evnelia;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.google.android.gms.location.ActivityRecognitionResult;

/**
 * Forwards activity recognition results to ActivityRecognizer. Intents without a result are
 * ignored.
 */
public class NCmqSrvDevAct extends IntentService {
  public static final String TAG = "NCmqSrvDevAct";


  //============================================================================
  public NCmqSrvDevAct(){ super("NCmqSrvDevAct");}

  @Override
  public void onHandleIntent(@Nullable Intent intent) {
    if ( ActivityRecognitionResult.hasResult( intent ) ) {
      ActivityRecognizer.getInstance().onActivityResult( ActivityRecognitionResult.
          extractResult( intent ), false);
    }
  }

}
