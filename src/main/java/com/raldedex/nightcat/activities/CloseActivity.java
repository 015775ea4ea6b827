/*
 * Counts down from the server time passed in as time_now to 21:00:00, then opens the main or login
 * screen. registerID must run before checkTime because it builds the formatter, thread and Handler
 * that checkTime uses. A background thread lowers time_diff every second and pings the Handler,
 * which redraws it on the UI thread. When the count reaches zero or below, the thread calls
 * goInNow. secretDoor can end the count early, and onDestroy interrupts the thread.
 */
package com.raldedex.nightcat.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.raldedex.nightcat.R;
import com.raldedex.nightcat.util.IntentUtil;
import com.raldedex.nightcat.util.SharedPreferencesUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

public class CloseActivity extends Activity {

    TextView tv_timer;
    SimpleDateFormat formatter;
    String str_time_now;
    /**
     * Written by the countdown thread and the dialog, and read by the Handler, hence volatile.
     */
    volatile long time_diff;
    Thread t;
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_close);
        getPassData();
        registerID();
        checkTime();
    }

    public void getPassData(){
        str_time_now = getIntent().getExtras().getString("time_now");
    }

    public void registerID(){
        tv_timer = (TextView)findViewById(R.id.tv_timer);
        formatter = new SimpleDateFormat("HH:mm:ss");
        //設定時區為UTC 台灣的時間就會和UTC+8的時區一樣
        formatter.setTimeZone(new SimpleTimeZone(2, "UTC+8"));

        t = new Thread(runnable);

        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // The remaining milliseconds are formatted as a clock time, so 3,600,000 ms shows
                // as 01:00:00.
                tv_timer.setText(formatter.format(time_diff));
            }
        };
    }

    public void checkTime(){
        try {
            Date time_now = formatter.parse(str_time_now);  //systime
            Date time_open = formatter.parse("21:00:00"); //21:00开始
            // For example, 18:30:00 gives 9,000,000 ms. A time at or after 21:00:00 gives zero or
            // less, so the loop never runs and goInNow follows at once.
            time_diff = time_open.getTime() - time_now.getTime();
            t.start();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void secretDoor(View v){
        final EditText et_password = new EditText(this);
        et_password.setTextColor(Color.WHITE);
        et_password.setInputType(InputType.TYPE_CLASS_NUMBER);

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("请输入秘密通道密码");
        b.setView(et_password);
        b.setPositiveButton("确定",new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialogInterface, int i) {
                if(et_password.getText().toString().equals("2763")){
                    // A negative value fails the loop test at its next check, within about one
                    // second, and the thread goes on to goInNow.
                    time_diff = -1;
                }else{
                    Toast.makeText(CloseActivity.this,"密码错误",Toast.LENGTH_SHORT).show();
                }
            }
        });
        b.setNegativeButton("取消", null);
        b.setCancelable(false);
        AlertDialog dialog = b.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        t.interrupt();
    }

    public void goInNow() {
        if (SharedPreferencesUtil.getUserID() != null) {
            IntentUtil.startActivity(this, MainActivity.class);
        } else {
            IntentUtil.startActivity(this, Login.class);
        }
    }

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            while(time_diff>0){
                try{
                    handler.sendEmptyMessage(0);
                    time_diff = time_diff-1000;
                    // The interrupt from onDestroy normally arrives during this sleep.
                    t.sleep(1000);
                }catch (InterruptedException e){
                    t.interrupt();
                    return;     // the screen was closed: open nothing
                }
            }
            goInNow();
        }
    };
}
