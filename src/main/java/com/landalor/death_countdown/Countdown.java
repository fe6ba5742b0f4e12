/*
 * Shows a live countdown of years, days, hours, minutes and seconds until totaltime, a target
 * instant in epoch seconds. onCreate first loads that target from a cached file, then subscribes
 * to this device's database node, which replaces it and refreshes the cache whenever the server
 * value changes. A background thread wakes each second and posts a redraw to the UI thread, where
 * updatetime splits the remaining seconds into units and colours them. The same tick hides the
 * share and play icons a few seconds after a tap on the countdown shows them. onDestroy stops the
 * thread and removes the database listener.
 */
package com.landalor.death_countdown;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.util.Random;

public class Countdown extends AppCompatActivity {

    /**
     * Fetched when the activity object is built, so it is ready before onCreate builds any
     * references from it.
     */
    FirebaseDatabase database=FirebaseDatabase.getInstance();
    DatabaseReference databaseReference;
    DatabaseReference users;
    TextView tvday, tvdaynum;
    TextView tvyear, tvyearnum;
    TextView tvhour, tvhournum;
    TextView tvmin, tvminnum;
    TextView tvsec, tvsecnum;
    ImageView ivshare,ivplaywithlife;
    TextView tvprivacy;
    LinearLayout llcountdown;
    /**
     * totaltime stays 0 when neither the cache nor the server supplies a value, so every tick then
     * computes a negative remainder and the display shows all zeros in red.
     */
    long totaltime, currenttime, lefttime;
    String androidid;
    /**
     * Counts ticks since the last tap on the countdown; the tick hides the icons once it passes 2,
     * and a tap resets it to 0.
     */
    int hideflag = 0;
    Functions fn=new Functions();
    String namevalue,emailvalue,totaltimevalue;
    ValueEventListener userslistener;
    /**
     * Kept as a field so onDestroy can interrupt the same thread that onCreate started.
     */
    Thread th;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_countdown);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });


        tvyear = findViewById(R.id.tvyear);
        tvyearnum = findViewById(R.id.tvyearnum);
        tvday = findViewById(R.id.tvday);
        tvdaynum = findViewById(R.id.tvdaynum);
        tvhour = findViewById(R.id.tvhour);
        tvhournum = findViewById(R.id.tvhournum);
        tvmin = findViewById(R.id.tvmin);
        tvminnum = findViewById(R.id.tvminnum);
        tvsec = findViewById(R.id.tvsec);
        tvsecnum = findViewById(R.id.tvsecnum);
        ivshare = findViewById(R.id.ivshare);

        llcountdown = findViewById(R.id.llcountdown);

        ivplaywithlife = findViewById(R.id.ivplaywithlife);
        // The device's ANDROID_ID is the key of this user's record under "users".
        androidid= Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        MediaPlayer mp=MediaPlayer.create(this,R.raw.opening);
        // Releases the player once the clip has finished playing.
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();

        //update data from databse
        databaseReference=database.getReference("users");
        users=databaseReference.child(""+androidid);
        // This listener fires on the first load and again on every later change, so totaltime
        // follows the server value, until onDestroy removes it. Each value is also cached in
        // "totaltimeoffline" for offline starts.
        userslistener=users.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                emailvalue = snapshot.child("email").getValue(String.class);
                namevalue = snapshot.child("name").getValue(String.class);
                totaltimevalue = snapshot.child("totaltime").getValue(String.class);

//                    TOTALTIME
                if (totaltimevalue != null) {
                    // The raw string is cached before it is parsed, so the cache holds exactly
                    // what the server sent.
                    fn.writein("totaltimeoffline",totaltimevalue,Countdown.this);
                    totaltime=Long.parseLong(totaltimevalue);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                try{
                        // When the read is cancelled, the cached value is used; if the cache is
                        // missing or not a number, the exception is swallowed and totaltime keeps
                        // its current value.
                        totaltime=Long.parseLong(fn.readin("totaltimeoffline",Countdown.this));
                } catch (Exception e){

                }
            }
        });



        try{
            // Reads the cache right away, so the countdown has a target before the server answers.
            // A missing or unparsable file leaves totaltime at 0.
            totaltime=Long.parseLong(fn.readin("totaltimeoffline",Countdown.this));
        } catch (Exception e) {

        }

        // totaltime.txt is written only when it does not exist yet, with whatever totaltime holds
        // at this point (possibly 0). Later starts never overwrite it here.
        File frefrence=getBaseContext().getFileStreamPath("totaltime.txt");
        if (!frefrence.exists()){
            fn.writein("totaltime.txt",""+totaltime,this);
        }


        // Ticks once a second off the main thread and posts each update back, because views may
        // only be touched on the UI thread. onDestroy interrupts it, and the exception that this
        // raises ends the loop silently.
        th = new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        sleep(1000);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Both values are in seconds. For example, totaltime 1,000,100 and
                                // a clock reading 1,000,000,000 ms (1,000,000 s) give 100 seconds
                                // left, shown as 0 years, 0 days, 0 hours, 1 minute, 40 seconds.
                                lefttime = totaltime - System.currentTimeMillis() / 1000;
                                if (lefttime > 0) {
                                    updatetime(lefttime);
                                } else {
                                    // A past target is clamped to zero, so the display never shows
                                    // negative units.
                                    updatetime(0);
                                }
                                // hideflag goes past 2 on the third tick after a reset, about
                                // three seconds later. After that every tick calls hideshare
                                // again, which has no further effect.
                                hideflag = hideflag + 1;
                                if (hideflag > 2) {
                                    hideshare();
                                }
                            }
                        });
                    }
                } catch (Exception e) {

                }
            }
        };
        th.start();

        llcountdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarts the hide timer, so the icons stay visible for another three ticks.
                hideflag=0;
                visibleshare();
            }
        });
        ivshare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(Countdown.this, v);

                popup.getMenuInflater().inflate(R.menu.mainmenu, popup.getMenu());


                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.item_share) {
                            share();
                        } else if (item.getItemId() == R.id.item_rateus) {
                            gotomarket();
                        } else if (item.getItemId() == R.id.item_update) {
                            checkforupate();
                        } else if (item.getItemId() == R.id.item_privacy) {
                            privacy();
                        }

                        // Returning false reports the click as not consumed. Each handled action
                        // has already run at this point.
                        return false;
                    }
                });

                popup.show();
            }
        });

        ivplaywithlife.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });


    }

    @Override
    protected void onDestroy() {
        // Interrupting the thread stops further UI posts, and removing the listener stops server
        // updates from reaching this activity after it is gone.
        th.interrupt();
        users.removeEventListener(userslistener);
        super.onDestroy();
    }

    public void updatetime(long lefttimes) {
        long year, day, hour, min, sec, remain;

        // A year here is 360 days (31,104,000 s). Example: 31,190,461 s gives 1 year with 86,461
        // left, then 1 day with 61 left, 0 hours, 1 minute and 1 second.
        year = lefttimes / (60 * 60 * 24 * 30 * 12);           //SECOND IN A YEAR
        remain = lefttimes - (60 * 60 * 24 * 30 * 12) * year;
        day = remain / (60 * 60 * 24);                     //SECOND IN A DAY
        remain = remain - (60 * 60 * 24) * day;
        hour = remain / (60 * 60);                        //SECOND IN A Hour
        remain = remain - (60 * 60) * hour;
        min = remain / 60;                               //SECOND IN A Min
        sec = remain - 60 * min;

        tvyearnum.setText("" + year);
        tvdaynum.setText("" + day);
        tvhournum.setText("" + hour);
        tvminnum.setText("" + min);
        tvsecnum.setText("" + sec);
        // A unit turns red and shows "00" only when it and every larger unit are zero. The first
        // nonzero unit and every unit below it are set back to white. This reset is needed because
        // text colours persist from one tick to the next.
        if (year == 0) {
            tvyearnum.setTextColor(Color.RED);
            tvyear.setTextColor(Color.RED);
            tvyearnum.setText("00");
            if (day == 0) {
                tvdaynum.setTextColor(Color.RED);
                tvday.setTextColor(Color.RED);
                tvdaynum.setText("00");
                if (hour == 0) {
                    tvhournum.setTextColor(Color.RED);
                    tvhour.setTextColor(Color.RED);
                    tvhournum.setText("00");
                    if (min == 0) {
                        tvminnum.setTextColor(Color.RED);
                        tvmin.setTextColor(Color.RED);
                        tvminnum.setText("00");
                        if (sec == 0) {
                            tvsecnum.setTextColor(Color.RED);
                            tvsec.setTextColor(Color.RED);
                            tvsecnum.setText("00");
                        } else {
                            tvsecnum.setTextColor(Color.WHITE);
                            tvsec.setTextColor(Color.WHITE);
                        }
                    } else {
                        tvminnum.setTextColor(Color.WHITE);
                        tvmin.setTextColor(Color.WHITE);
                        tvsecnum.setTextColor(Color.WHITE);
                        tvsec.setTextColor(Color.WHITE);
                    }
                } else {
                    tvhournum.setTextColor(Color.WHITE);
                    tvhour.setTextColor(Color.WHITE);
                    tvminnum.setTextColor(Color.WHITE);
                    tvmin.setTextColor(Color.WHITE);
                    tvsecnum.setTextColor(Color.WHITE);
                    tvsec.setTextColor(Color.WHITE);
                }
            } else {
                tvdaynum.setTextColor(Color.WHITE);
                tvday.setTextColor(Color.WHITE);
                tvhournum.setTextColor(Color.WHITE);
                tvhour.setTextColor(Color.WHITE);
                tvminnum.setTextColor(Color.WHITE);
                tvmin.setTextColor(Color.WHITE);
                tvsecnum.setTextColor(Color.WHITE);
                tvsec.setTextColor(Color.WHITE);
            }
        } else {
            tvyearnum.setTextColor(Color.WHITE);
            tvyear.setTextColor(Color.WHITE);
            tvdaynum.setTextColor(Color.WHITE);
            tvday.setTextColor(Color.WHITE);
            tvhournum.setTextColor(Color.WHITE);
            tvhour.setTextColor(Color.WHITE);
            tvminnum.setTextColor(Color.WHITE);
            tvmin.setTextColor(Color.WHITE);
            tvsecnum.setTextColor(Color.WHITE);
            tvsec.setTextColor(Color.WHITE);
        }


    }

    /**
     * Both bounds are inclusive: min 1 and max 6 give nextInt(6) + 1, which is a value from 1 to
     * 6.
     */
    public static int getRandomNumberInts(int min, int max) {
        Random random = new Random();
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * INVISIBLE keeps the icons' layout space, so the countdown does not shift when they hide.
     */
    public void hideshare() {
        ivshare.setVisibility(View.INVISIBLE);
        ivplaywithlife.setVisibility(View.INVISIBLE);
    }

    public void visibleshare() {
        ivshare.setVisibility(View.VISIBLE);
        ivplaywithlife.setVisibility(View.VISIBLE);
    }

    public void share() {
        // Uses an implicit chooser-free send intent; when no app handles plain text, a toast is
        // shown in its place.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, "Check how much time you have? with Countdown app.\n\nhttp://app-site.example/countdownapp.php");
        try {
            startActivity(share);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No App Installed for Sharing", Toast.LENGTH_SHORT).show();
        }
    }

    public void gotomarket() {
        // Tries the store app's market scheme first. The flags keep the store screen out of this
        // app's back stack and open it as a separate document.
        Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // Falls back to the store's web page when no app handles the market scheme.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName())));
        }
    }

    public void checkforupate() {
        Uri lnk=Uri.parse("http://app-site.example/countdownapp.php");
        Intent gt=new Intent(Intent.ACTION_VIEW,lnk);
        startActivity(gt);
    }

    public void privacy() {
        Uri lnk=Uri.parse("https://privacy.example/privacy-policy");
        Intent gt=new Intent(Intent.ACTION_VIEW,lnk);
        startActivity(gt);
    }

    public void play(){
        // Opens the Play screen of this app on top of the countdown.
        Intent gt=new Intent(this,Play.class);
        startActivity(gt);
    }

    /**
     * Opens the same privacy page as privacy(), but takes a View so it has the signature of a
     * click handler.
     */
    public void gotoPrivacy(View view){
        Uri lnk=Uri.parse("https://privacy.example/privacy-policy");
        Intent gt=new Intent(Intent.ACTION_VIEW,lnk);
        startActivity(gt);
    }
}
