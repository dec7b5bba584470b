package de.melsatro.bookofshadows.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import de.melsatro.bookofshadows.R;
import de.melsatro.bookofshadows.helper.Layout;

/**
 * Shows a loading screen and runs the command passed through the Intent.
 *
 * Code can be passed through the Intent (key: EXECUTE_CODE). Unknown or missing codes just finish this Activity.
 * Look into the method 'execute' for possible codes.
 */
public class LoadingActivity extends AppCompatActivity {

    /**
     * Intent extra key for the code, or commands to this Activity.
     */
    public static final String EXECUTE_CODE = "execute_code";

    /**
     * Exit, finish
     */
    public static final int EXIT = 0;
    /**
     * Asks the user to restart the app and offers a button for it.
     */
    public static final int RESTART_IMPORT = 1;


    private static String TAG = LoadingActivity.class.getSimpleName();

    private TextView textView;
    private Button button;

    private int code = 9999;

    private ConstraintLayout clRootLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        textView = findViewById(R.id.txtLoading);
        textView.setTextColor(Layout.getColor(this, "COLOR_ACCENT"));

        button = findViewById(R.id.btnLoading);
        button.setTextColor(Layout.getColor(this,"COLOR_PRIMARY"));
        button.setBackgroundColor(Layout.getColor(this, "COLOR_ACCENT"));

        clRootLayout = findViewById(R.id.clRootLayout);
        clRootLayout.setBackgroundColor(Layout.getColor(this,"COLOR_PRIMARY"));

        try {
            Intent intent = getIntent();
            code = intent.getIntExtra(EXECUTE_CODE, code);
        } catch (Exception e) {
            Log.e(TAG, "Missing code!");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        button.setVisibility(View.GONE);
        execute(code);
    }

    /**
     * Runs the action for the given code.
     * @param code
     */
    private void execute(int code){
        switch (code) {

            case EXIT:
                exit();
                break;

            case RESTART_IMPORT:
                button.setVisibility(View.VISIBLE);
                textView.setText(getResources().getString(R.string.please_restart_app));
                button.setText(getResources().getString(R.string.Restart));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                       restart();
                    }
                });
                break;

            default:
                finish();
        }
    }

    /**
     * Finishes all Activities of this task and terminates the process.
     */
    public void exit() {

        ActivityCompat.finishAffinity(this);
        this.finish();
        System.exit(0);

    }


    /**
     * Schedules BookActivity to start in three seconds and terminates the process.
     */
    public void restart(){
        ActivityCompat.finishAffinity(this);


        PendingIntent pendingIntent = PendingIntent.getActivity( this, 123456, new Intent(this,BookActivity.class), PendingIntent.FLAG_CANCEL_CURRENT );
        AlarmManager alarmManager =(AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis()+3000 , pendingIntent);
        this.finish();
        System.exit(0);


    }

    /**
     * Override to deactivate BackButton
     */
    @Override
    public void onBackPressed() {
    }
}
