/*
 * Estimates heart rate from the camera preview while a fingertip covers the lens with the flash
 * lit. Each NV21 frame's luminance is averaged into a 16x16 grid and compared with a stored
 * baseline grid. A pulse is counted when the widest zone of change turns from rising to falling,
 * and the intervals between pulses give beats per minute. A background thread scrolls a heartbeat
 * graph every 100 ms and draws one heart image per counted pulse, while refreshDesign maps camera,
 * detector and measurement state onto five buttons and two text views. A run ends after 15 seconds
 * unless made open-ended, when pulses come too fast too often, or on user request; the result can
 * be stored, sent to the widget and browsed in the history screen.
 */
package com.obtetec.heartratemonitor;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.Time;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.igames.igamesA;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FullScreenActivity implements SurfaceHolder.Callback, Camera.PreviewCallback
{

    /**
     * Request code for the camera permission prompt; onRequestPermissionsResult matches it and
     * opens the camera once access is granted.
     */
    private final int APP_PERMISSIONS_REQUEST_CAMERA = 101;

    /**
     * Name of the private SharedPreferences file that getPreferences and setPreferences use for
     * the four persisted flags.
     */
    public static final String PREFERENCES_NAME = "HeartRateMonitorPreferences";

    /**
     * Which facing getCameraInstance searches for; getAnyCameraInstance flips it when only the
     * other side can be opened, and onSwitchCamera toggles and persists it.
     */
    private boolean isBackCamera=true;

    /**
     * Persisted; stays true until the instruction screen started from onCreate returns, so
     * instructions open automatically only until that first return.
     */
    private boolean isFirstRun=true;

    private static final int INTENT_REQUEST_CODE_INSTRUCTION=1;

    /**
     * Persisted once a store page has been launched; from then on showHistory never offers the
     * rate dialog.
     */
    private boolean isApplicationRated=false;
    /**
     * The rate dialog is offered only when the history holds at least this many rows.
     */
    private static final int MIN_HISTORY_RES_FOR_RATING_REQUEST=3;

    /**
     * Open camera or null; null means stopped, which makes the graph thread idle, refreshDesign
     * show the start image and the camera-off messages appear.
     */
    private Camera deviceCamera=null;
    /**
     * Profile number used both when a measurement is stored and when history statistics are read
     * back.
     */
    private static final int DEFAULT_PROF_NUM=-1;

    /**
     * Placeholder only; onCreate replaces it with the resource color before initGraph first fills
     * the graph with it.
     */
    private int colorBackground=0xEEEEEE;

    private final int gradMatrixX=16;
    private final int gradMatrixY=16;
    /**
     * Target preview area of 12800 pixels; switchCameraOn picks the smallest supported preview
     * size whose area is at least this, or the largest size if none reaches it.
     */
    private final int targetPreviewSizeSq=160*80;
    private final int gradMatrixSize=gradMatrixX*gradMatrixY;

    private final boolean ignoreBounds=true;

    /**
     * Mean luminance per grid cell for the current frame, filled row by row at index y*16+x.
     */
    private int[] gradMatrixCur=new int[gradMatrixSize];
    /**
     * Baseline grid; replaced by the current grid only when a frame finishes detection, so
     * differences against it can build up over several frames.
     */
    private int[] gradMatrixPrev=new int[gradMatrixSize];
    /**
     * Current minus baseline, per cell.
     */
    private int[] gradMatrixDelta=new int[gradMatrixSize];
    /**
     * Zone label per cell, 0 meaning unlabeled; labels start at 1.
     */
    private int[] actionZoneDetMatrix=new int[gradMatrixSize];
    /**
     * Cell count of each zone, indexed by label minus one; sized to the cell count because labels
     * can never outnumber cells.
     */
    private int[] actionZoneDetWeight=new int[gradMatrixSize];
    /**
     * Direction of each zone, +1 for brighter and -1 for darker, indexed like the weights.
     */
    private int[] actionZoneDetSign=new int[gradMatrixSize];

    private final int detectionThreshold=1; //gradient threshold for sub-area
    private final int detectionPercent=8; //weight threshold for determining "zero" and "nonzero" events

    /**
     * With this threshold, a difference above 40 in mean luminance between any two adjacent inner
     * cells sends the detector back to initialization.
     */
    private final int neighborDeltaThreshold=40; //threshold for max gradient between neighbor sub-areas

    /**
     * Intervals shorter than this are counted as noise; intervals longer than the maximum below
     * are neither stored nor counted as noise.
     */
    private final int eventDetectionThresholdMinMS=200;  //minimum event distance threshold in ms.
    private final int eventDetectionThresholdMaxMS=3000; //maximum event distance threshold in ms.
    private final int eventMinNumberThreshold=3; //good rate minimal number threshold
    private final int eventMaxDispersionPercent=50; //maximum good rate values dispersion in percents

    /**
     * Each accepted interval lowers the noise count by one and each too-short interval raises it,
     * so ten net too-short intervals end the run as noisy.
     */
    private final int noiseCntThreshold=10; //maximum noise count threshold

    /**
     * True from camera start, and whenever a frame shows too much neighbor contrast, until one
     * acceptable frame is stored as the baseline; while true the graph is cleared and the run
     * counters reset on every frame.
     */
    private boolean detectorInitialization=true;

    /**
     * Direction of the winning zone in the previous frame; a change from positive to negative is
     * what counts as a pulse.
     */
    private int  lastDetectionSign=0;

    /**
     * Time of the last rising-to-falling transition, accepted or not; the next interval is
     * measured from it.
     */
    private long lastEventTimeMS=0;
    /**
     * False until the first transition of a run, which only starts timing and clears the interval
     * buffer.
     */
    private boolean isFirstEventFound=false;

    /**
     * Ring buffer of up to 32 pulse intervals in milliseconds; zero entries are empty and ignored
     * by calcEventAverageRate.
     */
    private final int eventListSize=32;
    private int[] eventList=new int[eventListSize];

    /**
     * Next slot to write in the ring buffer; wraps to 0 after slot 31.
     */
    private int  eventListPos=0;
    /**
     * Rate of the current run, -1 until calcEventAverageRate returns a positive value.
     */
    private int  eventRateCalculated=-1;
    /**
     * Last valid rate; it outlives camera stops, so it is shown, saved and sent to the widget
     * after the run ends.
     */
    private int  lastEventRate=-1;

    private int noiseCnt=0;
    /**
     * Cleared whenever a new rate is calculated; while false and a rate exists, the camera-off
     * screen offers save and cancel buttons.
     */
    private boolean lastEventRateSaved=false; //"value saved", "value saving cancelled"
    /**
     * Set when a run ends because of noise, so the stopped screen shows the noise message instead
     * of the start prompt.
     */
    private boolean lastEventNoisy=false;

    /**
     * Reset on every initializing frame and again at the first pulse, so the 15 second limit
     * counts from the first detected pulse.
     */
    private long measuringStartTimeMS=-1;
    private boolean isMeasuringInfinite=false;
    private final long measuringMaxTimeMS=15000;

    /**
     * Graph bitmap and the two heart images; graphImageBP stays null if loading fails or the size
     * comes out zero, and all drawing then skips.
     */
    private ImageView graphImageView=null;
    private Bitmap graphImageBP=null;
    private Bitmap heartEventBP=null;
    private Bitmap heartQuietBP=null;

    private int graphImageWidth=0;
    private int graphImageHeight=0;
    private int heartEventWidth=0;
    private int heartQuietWidth=0;

    /**
     * With these two lengths the graph is 3000/400 = 7.5 heart images wide, and scrolling uses the
     * same pixels-per-millisecond scale.
     */
    private final int graphImageLengthMS=3000; //time around 3 seconds
    private final int graphImageEventLengthMS=400; //time around 400 ms
    /**
     * Zero means the next refreshGraph only records the time instead of scrolling.
     */
    private long lastGraphDrawTime=0;

    /**
     * Pulses waiting to be drawn; the frame callback adds to it and the graph thread consumes it,
     * so it is only touched through the synchronized accessors.
     */
    private int graphHeartEventCnt=0;
    /**
     * Columns of the heart image currently being drawn that have not yet scrolled in.
     */
    private int graphHeartEventPixelsRemain=0;

    /**
     * Handler bound to the thread that builds the activity; the graph thread posts ImageView
     * updates through it instead of touching the view itself.
     */
    private final Handler threadHandler=new Handler();
    /**
     * Volatile so the graph loop sees the false written by onDestroy and exits.
     */
    private volatile boolean isGraphThreadOn=true;

    private SoundPool globalSoundPool=null;
    /**
     * Sample ID returned by SoundPool.load, passed to play on each pulse.
     */
    private int eventWavStreamId=0;
    private boolean isSoundOn=true;

    /**
     * Each button's function as last drawn; refreshDesign recomputes them from state, reloads an
     * image only on change, and the click handlers act on the stored value.
     */
    private enum btnNum1FunctionsType
    {
        SwitchOn,
        SwitchOff
    }
    private btnNum1FunctionsType  btnNum1Function=btnNum1FunctionsType.SwitchOn;
    private enum btnNum2FunctionsType
    {
        CameraBack,
        CameraFront
    }
    private btnNum2FunctionsType  btnNum2Function=btnNum2FunctionsType.CameraBack;
    private enum btnNum3FunctionsType
    {
        SaveValue,
        TimeRemain,
        TimeInfinite,
        History
    }
    private btnNum3FunctionsType  btnNum3Function=btnNum3FunctionsType.History;
    private enum btnNum4FunctionsType
    {
        SaveValue,
        CancelSaving,
        Help
    }
    private btnNum4FunctionsType  btnNum4Function=btnNum4FunctionsType.Help;
    private enum btnNum5FunctionsType
    {
        SoundOn,
        SoundOff
    }
    private btnNum5FunctionsType btnNum5Function=btnNum5FunctionsType.SoundOn;
    /**
     * Seconds shown on the countdown image, kept so the image is reloaded only when the displayed
     * second changes.
     */
    private int btnNum3FunctionTime=0;
    /**
     * Maximum number of history rows requested from the database.
     */
    private static final int STATISTIC_MAX_NUM=100;

    /**
     * Null when the database helper could not be created; every use checks for null.
     */
    private HeartRateMonitorDatabase dbHelper=null;

    /**
     * Preferences are read before the first refreshDesign because they choose the camera and sound
     * images. The background color must be set before initGraph, whose resetGraph fills with it.
     * On first run the camera waits for the instruction screen to return.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        igamesA.setdebug(this);
        
        initOnCreate(R.layout.main,R.id.mainLayout);

        getPreferences();

        initDatabase();

        addAdView();

        // Replaces the placeholder color before initGraph draws the empty graph with it.
        colorBackground = getResources().getColor(R.color.appl_background_color);

        setFonts();

        initGraph();

        initSoundPool();

        // Passing true loads every button image regardless of the stored functions, since none has
        // been set yet.
        refreshDesign(true);

        // Starts the graph loop once; it idles until a camera is open.
        refreshGraphThread();

        if(isFirstRun)
        {
            // The camera is not opened here; onActivityResult opens it after the instructions
            // close.
            Intent curIntent=new Intent(this,InstructionActivity.class);
            startActivityForResult(curIntent,INTENT_REQUEST_CODE_INSTRUCTION );
        }
        else
        {
            switchCameraOn();
            refreshDesign(false);
        }
    }

    /**
     * The camera is released whenever the activity leaves the foreground; onResume does not reopen
     * it, so the start button has to be pressed again.
     */
    @Override
    protected void onPause()
    {
        switchCameraOff();

        super.onPause();
    }

    /**
     * Reloads all button images, because the stored functions may not match what is on screen
     * after returning.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        screenHideNavigation();
        refreshDesign(true);
    }

    /**
     * switchCameraOff does nothing when the camera is already null, so calling it after onPause is
     * harmless.
     */
    @Override
    protected void onStop()
    {
        switchCameraOff();

        super.onStop();
    }

    /**
     * The graph thread ends and the sound pool is released with the activity; a recreated activity
     * starts its own.
     */
    @Override
    protected void onDestroy()
    {
        isGraphThreadOn=false;
        if(globalSoundPool!=null) globalSoundPool.release();

        super.onDestroy();
    }

    /**
     * Releases the camera as the activity is finishing, in case no later lifecycle call has done
     * so yet.
     */
    @Override
    public void finish()
    {
        super.finish();

        switchCameraOff();
    }

    /**
     * Acts only on the instruction screen's return during first run; the result code is ignored,
     * so any way of leaving the instructions counts.
     */
    @Override
    protected void  onActivityResult(int requestCode,int resultCode,Intent data)
    {
        super.onActivityResult(requestCode,resultCode,data);

        if(isFirstRun)
        {
            switch(requestCode)
            {
                case INTENT_REQUEST_CODE_INSTRUCTION:

                    // Persisted right away, so instructions are not started automatically again on
                    // later launches.
                    isFirstRun=false;

                    setPreferences();

                    // Opens the camera only if no camera is open yet.
                    if(deviceCamera==null) switchCameraOn();
                    refreshDesign(true);

                    break;
            }
        }
    }

    /**
     * Creates a one-stream pool and loads the pulse sound once; if creation or loading throws, the
     * pool stays null and pulses play silently.
     */
    private void initSoundPool()
    {
        try
        {
            if(globalSoundPool==null)
            {
                globalSoundPool=new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
                eventWavStreamId=globalSoundPool.load(this,R.raw.pulserate,1);
            }
        }
        catch(Exception e)
        {
            globalSoundPool=null;
        }
    }

    /**
     * Called for each accepted pulse; any exception is swallowed so playback trouble never
     * interrupts detection.
     */
    private void playEventSound()
    {
        try
        {
            if(isSoundOn && globalSoundPool!=null)
            {
                globalSoundPool.play(eventWavStreamId, 1, 1, 0 /*priority*/, 0 /*loop*/, 1 /*rate*/);
            }
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Hands the last rate to the service class and immediately broadcasts it to the widget through
     * a one-shot PendingIntent, with the initial button state and a sub-state of 15. Failures are
     * ignored.
     */
    private void setLastWidgetEventRate()
    {
        HeartRateMonitorService.setLastEventRate(this,lastEventRate);

        try
        {
            Intent curServiceFeedbackIntent=new Intent(this, MainWidget.class);
            curServiceFeedbackIntent.setAction(MainWidget.ACTION_UPDATE_SERVICE_FEEDBACK);
            curServiceFeedbackIntent.putExtra(MainWidget.PARM_DATA_LAST_EVENT_RATE, lastEventRate);
            curServiceFeedbackIntent.putExtra(MainWidget.PARM_DATA_WIDGET_BUTTON_STATE,MainWidget.WIDGET_BTN_STATE_INITIAL);
            curServiceFeedbackIntent.putExtra(MainWidget.PARM_DATA_WIDGET_BUTTON_SUB_STATE,15);

            PendingIntent.getBroadcast(this,0,curServiceFeedbackIntent,PendingIntent.FLAG_ONE_SHOT).send(this,0,curServiceFeedbackIntent);
        }
        catch(Exception e)
        {

        }
    }

    /**
     * A failed constructor leaves dbHelper null, which turns saving and history reads into no-ops.
     */
    private void initDatabase()
    {
        try
        {
            dbHelper=new HeartRateMonitorDatabase(this);
        }
        catch(Exception e)
        {
            dbHelper=null;
        }
    }

    /**
     * Runs on the handler's thread; synchronized so it does not overlap the other synchronized
     * members of this activity.
     */
    synchronized private void updateGraphView()
    {
        if(graphImageView!=null) graphImageView.setImageBitmap(graphImageBP);
    }

    /**
     * The graph is as tall as the heart image, and its width is chosen so it spans 3000 ms at 400
     * ms per heart width. For a 40 px heart image the width is 3000*40/400 = 300 px. Dividing
     * first would give 3000/400 = 7 and only 280 px.
     */
    private void initGraph()
    {
        try
        {
            graphImageView = (ImageView) findViewById(R.id.imgGraph);
            if (graphImageView != null)
            {
                InputStream heartEventStream = getAssets().open("images/heart_event.png");
                heartEventBP = BitmapFactory.decodeStream(heartEventStream);
                heartEventStream.close();

                InputStream heartQuietStream = getAssets().open("images/heart_quiet.png");
                heartQuietBP = BitmapFactory.decodeStream(heartQuietStream);
                heartQuietStream.close();

                heartEventWidth=heartEventBP.getWidth();
                heartQuietWidth=heartQuietBP.getWidth();

                graphImageHeight=heartEventBP.getHeight();
                graphImageWidth=graphImageLengthMS*heartEventWidth/graphImageEventLengthMS; //don't change calculation order because of rounding problem

                // A zero width or height leaves graphImageBP null, so every later draw is skipped.
                if((graphImageWidth*graphImageHeight)>0)
                {
                    graphImageBP = Bitmap.createBitmap(graphImageWidth, graphImageHeight, Bitmap.Config.ARGB_8888);

                    resetGraph();
                }
                else    graphImageBP=null;
            }
        }
        catch(Exception e)
        {
            graphImageBP=null;
        }
    }

    /**
     * Clears pending hearts and the partly drawn heart so pulses from before a restart are not
     * drawn, resets the scroll clock, fills the graph with background and posts a view update. The
     * graph thread calls it every 100 ms while the detector initializes.
     */
    private void resetGraph()
    {
        try
        {
            lastGraphDrawTime = 0;
            clearGraphHeartEventCnt();
            graphHeartEventPixelsRemain = 0;

            if (graphImageBP != null)
            {
                Canvas curCanvas = new Canvas(graphImageBP);

                Paint curPaintBackground = new Paint();
                curPaintBackground.setColor(colorBackground);
                curPaintBackground.setStrokeWidth(1);
                curPaintBackground.setStyle(Paint.Style.FILL);
                curCanvas.drawRect(0, 0, graphImageWidth, graphImageHeight, curPaintBackground);

                threadHandler.post(new  Runnable()
                {
                    public void run()
                    {
                        updateGraphView();
                    }
                });
            }
        }
        catch(Exception e)
        {
        }
    }
    
    /**
     * Scrolls the graph left by the time elapsed since the last draw, at the heart image's scale,
     * and fills the new right-hand columns with pending heart images and then with the quiet
     * image. The first call only records the time.
     */
    private void refreshGraph(long _curTime)
    {
        if(lastGraphDrawTime>0)
        {
            if(heartEventBP!=null && heartQuietBP!=null && graphImageBP!=null)
            {
                Canvas curCanvas = new Canvas(graphImageBP);

                Paint curPaintBackground = new Paint();
                curPaintBackground.setColor(colorBackground);
                curPaintBackground.setStrokeWidth(1);
                curPaintBackground.setStyle(Paint.Style.FILL);

                // Example: a 40 px heart image and 100 ms elapsed give 100*40/400 = 10 columns.
                int pixelNum=(int)((_curTime-lastGraphDrawTime)*heartEventWidth/graphImageEventLengthMS);

                // When fewer than one column has elapsed, nothing is drawn and lastGraphDrawTime
                // stays put, so small intervals add up until at least one column is due.
                if(pixelNum>0)
                {
                    // A shift at least as wide as the graph would move everything off screen, so
                    // the whole graph is simply cleared.
                    if(pixelNum>=graphImageWidth)
                    {
                        curCanvas.drawRect(0, 0, graphImageWidth, graphImageHeight, curPaintBackground);
                    }
                    else
                    {
                        // Redraws the bitmap onto itself moved left, then blanks the columns that
                        // were uncovered on the right.
                        curCanvas.drawBitmap(graphImageBP, -pixelNum, 0, null);
                        curCanvas.drawRect(graphImageWidth - pixelNum, 0, graphImageWidth, graphImageHeight, curPaintBackground);
                    }

                    // Fills the new columns from the left edge of the uncovered strip: a partly
                    // drawn heart is continued first, then the next pending pulse starts a fresh
                    // heart.
                    while(pixelNum>0 && (getGraphHeartEventCnt()>0 || graphHeartEventPixelsRemain>0))
                    {
                        if(graphHeartEventPixelsRemain>0)
                        {
                            int curPixelRemain;

                            // When the shift is wider than the graph, the first columns of the
                            // shift would land off screen, so heart columns are used up there
                            // without drawing until the shift fits the graph.
                            if(pixelNum>graphImageWidth)
                            {
                                curPixelRemain=Math.min(pixelNum-graphImageWidth, graphHeartEventPixelsRemain);
                            }
                            else
                            {
                                // Example: graph 300 px, shift 10, new 40 px heart: source columns
                                // 0 to 10 go to 290 to 300 and 30 remain for the next tick.
                                curPixelRemain=Math.min(pixelNum, graphHeartEventPixelsRemain);

                                curCanvas.drawBitmap(heartEventBP, new Rect(heartEventWidth - graphHeartEventPixelsRemain, 0, heartEventWidth - graphHeartEventPixelsRemain + curPixelRemain, graphImageHeight), new Rect(graphImageWidth - pixelNum, 0, graphImageWidth - pixelNum + curPixelRemain, graphImageHeight), null);
                            }

                            pixelNum-=curPixelRemain;
                            graphHeartEventPixelsRemain-=curPixelRemain;
                        }
                        else
                        if(getGraphHeartEventCnt()>0)
                        {
                            decGraphHeartEventCnt();
                            graphHeartEventPixelsRemain=heartEventWidth;
                        }
                    }

                    // Columns left over after the hearts get the whole quiet image scaled into
                    // them.
                    if(pixelNum>graphImageWidth) pixelNum=graphImageWidth;
                    if(pixelNum>0) curCanvas.drawBitmap(heartQuietBP, new Rect(0, 0, heartQuietWidth, graphImageHeight), new Rect(graphImageWidth - pixelNum, 0, graphImageWidth, graphImageHeight), null);

                    lastGraphDrawTime=_curTime;

                    threadHandler.post(new
                            Runnable()
                            {
                                public void run()
                                {
                                    updateGraphView();
                                }
                            }
                    );
                }
            }
        }
        else lastGraphDrawTime=_curTime;
    }

    /**
     * Called from the frame callback for each accepted pulse.
     */
    synchronized private void incGraphHeartEventCnt()
    {
        graphHeartEventCnt++;
    }

    /**
     * Called from the graph thread when it starts drawing a pending heart.
     */
    synchronized private void decGraphHeartEventCnt()
    {
        graphHeartEventCnt--;
    }

    synchronized private void clearGraphHeartEventCnt()
    {
        graphHeartEventCnt=0;
    }

    synchronized private int getGraphHeartEventCnt()
    {
        return graphHeartEventCnt;
    }

    /**
     * Background loop that ends when the activity is destroyed. Every 100 ms it either clears the
     * graph while the detector is initializing or scrolls it. It does nothing while no camera is
     * open.
     */
    private void refreshGraphThread()
    {
        Thread thread=new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                while(isGraphThreadOn)
                {
                    try
                    {
                        if(deviceCamera!=null)
                        {
                            if(detectorInitialization)
                            {
                                resetGraph();
                            }
                            else
                            {
                                refreshGraph(System.currentTimeMillis());
                            }
                        }

                        Thread.sleep(100);
                    }
                    catch(Exception e)
                    {

                    }
                }
            }
        });

        thread.start();
    }

    /**
     * Flips the sound flag and persists it; the speaker image follows on the refreshDesign call.
     */
    public void onSwitchSoundOnOff(View v)
    {
        isSoundOn=!isSoundOn;

        setPreferences();

        refreshDesign(false);
    }

    /**
     * Closes an open camera before flipping the side, and reopens only if it was open, so a
     * stopped camera stays stopped. Reopening restarts the detector.
     */
    public void onSwitchCamera(View v)
    {
        boolean isCameraOn=(deviceCamera!=null ? true:false);

        if(isCameraOn) switchCameraOff();

        isBackCamera=(isBackCamera ? false:true);

        setPreferences();

        if(isCameraOn) switchCameraOn();

        refreshDesign(false);
    }

    /**
     * Toggles the camera; switchCameraOn also puts the detector back into initialization.
     */
    public void onStartStopCamera(View v)
    {
        if(deviceCamera==null) switchCameraOn(); else switchCameraOff();

        refreshDesign(false);
    }

    /**
     * Stores lastEventRate with the current time in milliseconds for the default profile; nothing
     * happens without a database helper, and errors are ignored.
     */
    private void saveLastMeasure()
    {
        try
        {
            if(dbHelper!=null)
            {
                Time curTime=new Time();
                curTime.setToNow();

                dbHelper.addCounterData(DEFAULT_PROF_NUM, curTime.toMillis(false), lastEventRate);
            }
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Tries the store app link first and falls back to the store web page. The app counts as rated
     * as soon as either page starts, and that flag is persisted.
     */
    private void openAppStore()
    {
        final String curPackageName=getPackageName();
        Uri uri=Uri.parse("market://details?id=" + curPackageName);
        Intent goToMarket=new Intent(Intent.ACTION_VIEW,uri);
        boolean isRated=true;

        try
        {
            startActivity(goToMarket);
        }
        catch(Exception e)
        {
            try
            {
                startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id=" + curPackageName)));
            }
            catch (Exception e1)
            {
                isRated=false;
            }
        }

        if(isRated)
        {
            isApplicationRated=true;

            setPreferences();
        }
    }

    /**
     * The negative button, labelled rate, opens the store without showing history; the positive
     * button, labelled not now, opens history and skips the dialog. Navigation is hidden again
     * after the dialog appears.
     */
    private void showRateDialog()
    {
        AlertDialog.Builder rateDialog = new AlertDialog.Builder(this);
        rateDialog.setTitle(R.string.message_rate_applicaton);
        rateDialog.setMessage(R.string.message_rate_application_please);

        View linearlayout = getLayoutInflater().inflate(R.layout.ratingdialog, null);
        rateDialog.setView(linearlayout);

        rateDialog.setNegativeButton(R.string.button_Rate, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                openAppStore();
                dialog.cancel();
            }
        });

        rateDialog.setPositiveButton(R.string.button_NotNow, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                showHistory(true);
            }
        });

        rateDialog.create();
        rateDialog.show();

        screenHideNavigation();
    }

    /**
     * Reads up to 100 rows as parallel header and value lists; if the database is missing or
     * throws, both lists stay empty. The rate dialog replaces the history screen only when it is
     * not skipped, the app is unrated and at least 3 rows exist; with 2 rows history opens
     * directly.
     */
    public void showHistory(boolean _skipRatingDialog)
    {
        Intent historyScreenIntent=new Intent(this,HistoryActivity.class);
        ArrayList<String> curHeaders = new ArrayList<String>();
        ArrayList<String> curValues = new ArrayList<String>();

        try
        {
            if(dbHelper!=null) dbHelper.getStatistic(DEFAULT_PROF_NUM,curHeaders,curValues,STATISTIC_MAX_NUM);
        }
        catch(Exception e)
        {

        }

        if(_skipRatingDialog || isApplicationRated || curHeaders.size()<MIN_HISTORY_RES_FOR_RATING_REQUEST)
        {
            historyScreenIntent.putStringArrayListExtra("HistoryHeaderExtra", curHeaders);
            historyScreenIntent.putStringArrayListExtra("HistoryValuesInExtra", curValues);
            startActivity(historyScreenIntent);
        }
        else
        {
            showRateDialog();
        }
    }

    /**
     * Started without a request code, so onActivityResult never treats this launch as the
     * first-run return.
     */
    public void showInstruction()
    {
        Intent curIntent=new Intent(this,InstructionActivity.class);
        startActivity(curIntent);
    }

    /**
     * Acts on the function drawn by the last refreshDesign. Switching back from open-ended to
     * timed keeps the original start time, so if 15 seconds have passed the next frame ends the
     * run.
     */
    public void onClickBtnNum3(View v)
    {
        switch(btnNum3Function)
        {
            case SaveValue:

                saveLastMeasure();

                // Marking the value saved swaps the save and cancel buttons back to history and
                // help.
                lastEventRateSaved=true;

                break;

            case TimeRemain:

                isMeasuringInfinite=true;

                break;

            case TimeInfinite:

                isMeasuringInfinite=false;

                break;

            case History:

                showHistory(false);

                break;
        }

        refreshDesign(false);
    }

    /**
     * Saving during a run sends the rate to the widget, stores it and stops the camera. Cancel
     * only marks the value as handled, so the rate stays on screen but is not stored.
     */
    public void onClickBtnNum4(View v)
    {
        switch(btnNum4Function)
        {
            case SaveValue:

                setLastWidgetEventRate();
                saveLastMeasure();

                if(deviceCamera!=null) switchCameraOff();

                lastEventRateSaved=true;

                break;

            case CancelSaving:

                lastEventRateSaved=true;

                break;

            case Help:

                showInstruction();

                break;
        }

        refreshDesign(false);
    }

    /**
     * Left-pads with spaces to the given length; 72 with length 3 becomes " 72", and longer values
     * come back unchanged.
     */
    private String int2StrFixed(int _value,int _lng)
    {
        String curStr=String.valueOf(_value);

        while(curStr.length()<_lng)
        {
            curStr=" " + curStr  ;
        }

        return curStr;
    }

    /**
     * Chooses the message and rate text from three states: camera off, where noise or the start
     * prompt shows with the last rate; detector initializing, where the finger prompt names the
     * side; and measuring, where the current run's rate shows. Rates of zero or below show as
     * "---".
     */
    private void displayMessageAndRate()
    {
        try
        {
            TextView txtMessage=(TextView)findViewById(R.id.txtMessage);
            TextView txtEventRate=(TextView)findViewById(R.id.txtEventRate);

            if(deviceCamera==null)
            {
                txtMessage.setText(R.string.message_press_start_button);

                if(lastEventNoisy) txtMessage.setText(R.string.message_too_noisy);
                else txtMessage.setText(R.string.message_press_start_button);

                txtEventRate.setText(lastEventRate>0?int2StrFixed(lastEventRate,3):"---");
            }
            else
            {
                if(detectorInitialization)
                {
                    txtMessage.setText(isBackCamera ? R.string.message_put_your_finger_on_camera_back:R.string.message_put_your_finger_on_camera_front);
                    txtEventRate.setText(lastEventRate>0?int2StrFixed(lastEventRate,3):"---");
                }
                else
                {
                    txtMessage.setText(R.string.message_measuring_progress);
                    txtEventRate.setText(eventRateCalculated>0?int2StrFixed(eventRateCalculated,3):"---");
                }
            }
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Derives each button's function from camera, detector and save state, reloads an image only
     * when its function changed or _init is true, then stores the new functions. Off, or
     * initializing, with an unsaved rate gives save and cancel; otherwise history and help;
     * measuring gives the timer or infinity plus save once a rate exists.
     */
    private void refreshDesign(boolean _init)
    {
        try
        {
            ImageButton btnStartStop=(ImageButton) findViewById(R.id.btnStartStop);
            ImageButton btnSwitchCamera=(ImageButton) findViewById(R.id.btnSwitchCamera);
            ImageButton btnSoundOnOff=(ImageButton) findViewById(R.id.btnSoundOnOff);
            ImageButton btnNum3=(ImageButton) findViewById(R.id.btnNum3);
            ImageButton btnNum4=(ImageButton) findViewById(R.id.btnNum4);

            btnNum1FunctionsType curNum1Function=(deviceCamera==null ? btnNum1FunctionsType.SwitchOff:btnNum1FunctionsType.SwitchOn);
            btnNum2FunctionsType curNum2Function=(isBackCamera ? btnNum2FunctionsType.CameraBack:btnNum2FunctionsType.CameraFront);
            btnNum3FunctionsType curNum3Function=btnNum3FunctionsType.History;
            btnNum4FunctionsType curNum4Function=btnNum4FunctionsType.Help;
            btnNum5FunctionsType curNum5Function=(isSoundOn ? btnNum5FunctionsType.SoundOn:btnNum5FunctionsType.SoundOff);
            int curNum3FunctionTime=0;

            if(deviceCamera==null)
            {
                if(lastEventRate>0 && !lastEventRateSaved)
                {
                    curNum3Function=btnNum3FunctionsType.SaveValue;
                    curNum4Function=btnNum4FunctionsType.CancelSaving;
                }
                else
                {
                    curNum3Function=btnNum3FunctionsType.History;
                    curNum4Function=btnNum4FunctionsType.Help;
                }
            }
            else
            {
                if(detectorInitialization)
                {
                    if(lastEventRate>0 && !lastEventRateSaved)
                    {
                        curNum3Function=btnNum3FunctionsType.SaveValue;
                        curNum4Function=btnNum4FunctionsType.CancelSaving;
                    }
                    else
                    {
                        curNum3Function=btnNum3FunctionsType.History;
                        curNum4Function=btnNum4FunctionsType.Help;
                    }
                }
                else
                {
                    curNum3Function=(isMeasuringInfinite ? btnNum3FunctionsType.TimeInfinite:btnNum3FunctionsType.TimeRemain);
                    curNum4Function=(eventRateCalculated>0 ? btnNum4FunctionsType.SaveValue:btnNum4FunctionsType.Help);
                }
            }

            if(curNum3Function==btnNum3FunctionsType.TimeRemain)
            {
                // Seconds left, rounded to nearest. Example: 3200 ms after start gives
                // (15000-3200+500)/1000 = 12; the value is clamped to 0 to 15.
                curNum3FunctionTime=(int)Math.min(Math.max(0,(measuringMaxTimeMS-(System.currentTimeMillis()-measuringStartTimeMS)+500)/1000),15);
            }

            // The switch cases cover every enum constant; the defaults are only fallbacks.
            if(_init || btnNum1Function!=curNum1Function)
            {
                switch(curNum1Function)
                {
                    case SwitchOn:

                        btnStartStop.setImageResource(R.drawable.stop_btn);

                        break;

                    case SwitchOff:

                        btnStartStop.setImageResource(R.drawable.start_btn);

                        break;

                    default:

                        btnStartStop.setImageResource(R.drawable.template_btn);

                        break;
                }
            }

            if(_init || btnNum2Function!=curNum2Function)
            {
                switch(curNum2Function)
                {
                    case CameraBack:

                        btnSwitchCamera.setImageResource(R.drawable.camera_back);

                        break;

                    case CameraFront:

                        btnSwitchCamera.setImageResource(R.drawable.camera_front);

                        break;

                    default:

                        btnSwitchCamera.setImageResource(R.drawable.template_btn);

                        break;
                }

            }

            // The countdown image is also reloaded when the displayed second changes, even though
            // the function stays the same.
            if(_init || btnNum3Function!=curNum3Function || (curNum3Function==btnNum3FunctionsType.TimeRemain && btnNum3FunctionTime!=curNum3FunctionTime))
            {
                switch(curNum3Function)
                {
                    case SaveValue:

                        btnNum3.setImageResource(R.drawable.save_btn);

                        break;

                    case TimeRemain:

                        switch(curNum3FunctionTime)
                        {
                            case 1:

                                btnNum3.setImageResource(R.drawable.time01_btn);

                                break;

                            case 2:

                                btnNum3.setImageResource(R.drawable.time02_btn);

                                break;

                            case 3:

                                btnNum3.setImageResource(R.drawable.time03_btn);

                                break;

                            case 4:

                                btnNum3.setImageResource(R.drawable.time04_btn);

                                break;

                            case 5:

                                btnNum3.setImageResource(R.drawable.time05_btn);

                                break;

                            case 6:

                                btnNum3.setImageResource(R.drawable.time06_btn);

                                break;

                            case 7:

                                btnNum3.setImageResource(R.drawable.time07_btn);

                                break;

                            case 8:

                                btnNum3.setImageResource(R.drawable.time08_btn);

                                break;

                            case 9:

                                btnNum3.setImageResource(R.drawable.time09_btn);

                                break;

                            case 10:

                                btnNum3.setImageResource(R.drawable.time10_btn);

                                break;

                            case 11:

                                btnNum3.setImageResource(R.drawable.time11_btn);

                                break;

                            case 12:

                                btnNum3.setImageResource(R.drawable.time12_btn);

                                break;

                            case 13:

                                btnNum3.setImageResource(R.drawable.time13_btn);

                                break;

                            case 14:

                                btnNum3.setImageResource(R.drawable.time14_btn);

                                break;

                            case 15:

                                btnNum3.setImageResource(R.drawable.time15_btn);

                                break;

                            // Zero seconds left uses the zero image.
                            default:

                                btnNum3.setImageResource(R.drawable.time00_btn);

                                break;
                        }

                        break;

                    case TimeInfinite:

                        btnNum3.setImageResource(R.drawable.infinity_btn);

                        break;

                    case History:

                        btnNum3.setImageResource(R.drawable.history_btn);

                        break;

                    default:

                        btnNum3.setImageResource(R.drawable.template_btn);

                        break;
                }
            }

            if(_init || btnNum4Function!=curNum4Function)
            {
                switch(curNum4Function)
                {
                    case SaveValue:

                        btnNum4.setImageResource(R.drawable.save_btn);

                        break;

                    case CancelSaving:

                        btnNum4.setImageResource(R.drawable.cancel_btn);

                        break;

                    case Help:

                        btnNum4.setImageResource(R.drawable.info_btn);

                        break;

                    default:

                        btnNum4.setImageResource(R.drawable.template_btn);

                        break;
                }
            }

            if(_init || btnNum5Function!=curNum5Function)
            {
                switch(curNum5Function)
                {
                    case SoundOff:

                        btnSoundOnOff.setImageResource(R.drawable.sound_off_btn);

                        break;

                    case SoundOn:

                        btnSoundOnOff.setImageResource(R.drawable.sound_on_btn);

                        break;

                    default:

                        btnSoundOnOff.setImageResource(R.drawable.template_btn);

                        break;
                }
            }

            // Stored only after all images are set; an exception in between leaves the old values,
            // so the next call retries the changes.
            btnNum1Function=curNum1Function;
            btnNum2Function=curNum2Function;
            btnNum3Function=curNum3Function;
            btnNum4Function=curNum4Function;
            btnNum5Function=curNum5Function;
            btnNum3FunctionTime=curNum3FunctionTime;
        }
        catch(Exception e)
        {

        }

        // Runs even when button updates threw, so the text stays current.
        displayMessageAndRate();
    }

    /**
     * Rebinds the open camera's preview to the changed surface and restarts it with this activity
     * as frame callback; without an open camera nothing happens.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder,int format,int width,int height)
    {
        try
        {
            if(deviceCamera!=null && holder!=null)
            {
                deviceCamera.stopPreview();
                deviceCamera.setPreviewDisplay(holder);
                deviceCamera.setPreviewCallback(this);
                deviceCamera.startPreview();
            }
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Same rebinding as surfaceChanged, for a newly created surface.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        try
        {
            if(deviceCamera!=null && holder!=null)
            {
                deviceCamera.stopPreview();
                deviceCamera.setPreviewDisplay(holder);
                deviceCamera.setPreviewCallback(this);
                deviceCamera.startPreview();
            }
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Losing the preview surface closes the camera.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        try
        {
            if(deviceCamera!=null)  switchCameraOff();
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Closes any open camera, marks the detector as initializing and opens one. Flash, preview
     * size, frame rate and format each sit in their own try block with freshly read parameters, so
     * one rejected setting does not skip the others. The preview is then attached to the layout's
     * surface and started; if starting fails the camera is closed again.
     */
    private void switchCameraOn()
    {
        if(deviceCamera!=null) switchCameraOff();

        detectorInitialization=true;

        deviceCamera=getAnyCameraInstance();

        if(deviceCamera!=null)
        {
            try
            {
                Parameters curCameraParameters=getCameraParameters(deviceCamera);

                if(curCameraParameters!=null)
                {
                    // Torch mode is chosen when supported, otherwise flash on.
                    if(curCameraParameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH))
                    {
                        curCameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    }
                    else
                    {
                        curCameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    }

                    deviceCamera.setParameters(curCameraParameters);
                }
            }
            catch(Exception e)
            {

            }

            try
            {
                Parameters curCameraParameters=getCameraParameters(deviceCamera);

                if(curCameraParameters!=null)
                {
                    // First pass finds the largest area. If that exceeds the 12800 target, the
                    // second pass takes the smallest area still at or above it. Example: 176x144,
                    // 320x240 and 640x480 give 25344; if every size is below target the largest
                    // stays.
                    List<Size> curSizes=curCameraParameters.getSupportedPreviewSizes();

                    if(curSizes.size()>0)
                    {
                        Size minSize=curSizes.get(0);
                        int minSq=minSize.width*minSize.height;

                        for(int i=0;i<curSizes.size();i++)
                        {
                            Size curSize=curSizes.get(i);
                            int curSizeSq=curSize.width*curSize.height;

                            if(curSizeSq>minSq)
                            {
                                minSize=curSize;
                                minSq=curSizeSq;
                            }
                        }

                        if(minSq>targetPreviewSizeSq)
                        {
                            for(int i=0;i<curSizes.size();i++)
                            {
                                Size curSize=curSizes.get(i);
                                int curSizeSq=curSize.width*curSize.height;

                                if(curSizeSq>=targetPreviewSizeSq && curSizeSq<minSq)
                                {
                                    minSize=curSize;
                                    minSq=curSizeSq;
                                }
                            }
                        }

                        curCameraParameters.setPreviewSize(minSize.width,minSize.height);
                        deviceCamera.setParameters(curCameraParameters);
                    }
                }
            }
            catch(Exception e)
            {

            }

            try
            {
                Parameters curCameraParameters=getCameraParameters(deviceCamera);

                if(curCameraParameters!=null)
                {
                    List<int[]> curFPSRanges=curCameraParameters.getSupportedPreviewFpsRange();

                    if(curFPSRanges.size()>0)
                    {
                        // Uses the last range in the supported list.
                        int[] maxFPS=curFPSRanges.get(curFPSRanges.size()-1);

                        curCameraParameters.setPreviewFpsRange(maxFPS[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],maxFPS[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
                        deviceCamera.setParameters(curCameraParameters);
                    }
                 }
            }
            catch(Exception e)
            {

            }

            try
            {
                Parameters curCameraParameters=getCameraParameters(deviceCamera);

                if(curCameraParameters!=null)
                {
                    // onPreviewFrame ignores frames unless the format reads back as NV21, whose
                    // first width*height bytes are the luminance plane it samples.
                    curCameraParameters.setPreviewFormat(ImageFormat.NV21);
                    deviceCamera.setParameters(curCameraParameters);
                }
            }
            catch(Exception e)
            {

            }

            // Preview display and callback are cleared before being set again below.
            try
            {
                deviceCamera.setPreviewDisplay(null);
            }
            catch(Exception e)
            {

            }

            try
            {
                deviceCamera.setPreviewCallback(null);
            }
            catch(Exception e)
            {

            }

            try
            {
                // Preview frames are taken from the layout's surface view; registering as its
                // callback lets the surface methods rebind or close the camera.
                SurfaceView curSurfaceView=(SurfaceView)findViewById(R.id.dumSurfaceView);

                if(curSurfaceView!=null)
                {
                    SurfaceHolder curSurfaceHolder=curSurfaceView.getHolder();
                    curSurfaceHolder.addCallback(this);
                    curSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                    deviceCamera.setPreviewDisplay(curSurfaceHolder);
                }
            }
            catch(Exception e)
            {

            }

            try
            {
                deviceCamera.setPreviewCallback(this);
                deviceCamera.startPreview();
            }
            catch(Exception e)
            {
                // A camera that cannot start previewing is released, so deviceCamera ends null and
                // the UI shows it as stopped.
                switchCameraOff();
            }
        }
    }

    /**
     * Each step is guarded on its own, so release is still attempted when stopping, turning off
     * the flash or clearing the callback throws. The field is nulled last, which the rest of the
     * class reads as stopped.
     */
    private void switchCameraOff()
    {
        if(deviceCamera!=null)
        {
            try {deviceCamera.stopPreview();} catch (Exception e) {}

            try
            {
                Parameters curCameraParameters=getCameraParameters(deviceCamera);

                if(curCameraParameters!=null)
                {
                    try {curCameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);} catch(Exception e) {}
                    deviceCamera.setParameters(curCameraParameters);
                }
            }
            catch(Exception e)
            {

            }

            try {deviceCamera.setPreviewCallback(null);} catch(Exception e) {}
            try {deviceCamera.release();} catch(Exception e) {}

            deviceCamera=null;
        }
    }

    /**
     * Reports whether the device has a camera feature; false if the query throws.
     */
    private boolean checkCameraHardwareExists()
    {
        boolean isCameraHardwareExists=false;

        try
        {
            isCameraHardwareExists=getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        }
        catch(Exception e)
        {

        }

        return isCameraHardwareExists;
    }

    /**
     * Tries the preferred side and then the other. When both fail the flag is flipped back; when
     * the other side opens, the flag stays flipped so the UI shows the side in use.
     */
    private Camera getAnyCameraInstance()
    {
        Camera curCamera=getCameraInstance();

        if(curCamera==null)
        {
            isBackCamera=(isBackCamera ? false:true);

            curCamera=getCameraInstance();

            if(curCamera==null)
            {
                isBackCamera=(isBackCamera ? false:true);
            }
        }

        return curCamera;
    }

    /**
     * Only a granted camera request opens the camera; a denial leaves it closed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[],int[] grantResults)
    {
        switch(requestCode)
        {
            case APP_PERMISSIONS_REQUEST_CAMERA:

                if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
                {
                    switchCameraOn();
                }

                break;
        }
    }

    /**
     * Returns null when the device reports no camera, when permission is missing, after requesting
     * it, or when no camera of the wanted side opens. Cameras are scanned by index and the first
     * matching one that opens is returned.
     */
    private Camera getCameraInstance()
    {
        Camera resultCamera=null;

        if(checkCameraHardwareExists())
        {
            try
            {
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                {
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, APP_PERMISSIONS_REQUEST_CAMERA);
                }
                else
                {
                    CameraInfo cameraInfo = new CameraInfo();

                    for (int i = 0; i < Camera.getNumberOfCameras(); i++)
                    {
                        Camera.getCameraInfo(i, cameraInfo);

                        if (isBackCamera && cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK || !isBackCamera && cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT)
                        {
                            try
                            {
                                // If opening throws, the loop moves on to the next camera of the
                                // same side.
                                resultCamera = Camera.open(i);

                                if (resultCamera != null) break;
                            }
                            catch (Exception e)
                            {
                                resultCamera = null;
                            }
                        }
                    }
                }
            }
            catch(Exception e)
            {
                resultCamera=null;
            }
        }

        return resultCamera;
    }

    /**
     * Returns null for a null camera or when reading parameters throws; every caller checks for
     * null.
     */
    private Parameters getCameraParameters(Camera _camera)
    {
        Parameters curParameters=null;

        if(_camera!=null)
        {
            try
            {
                curParameters=_camera.getParameters();
            }
            catch(Exception e)
            {

            }
        }

        return curParameters;
    }

    /**
     * Loads the four flags with defaults of back camera, first run, not rated and sound on, then
     * writes them back so the file always holds all four keys.
     */
    private void getPreferences()
    {
        SharedPreferences curPreferences=getSharedPreferences(PREFERENCES_NAME,MODE_PRIVATE);

        isBackCamera=curPreferences.getBoolean("isBackCamera", true);
        isFirstRun=curPreferences.getBoolean("isFirstRun", true);
        isApplicationRated=curPreferences.getBoolean("isApplicationRated", false);
        isSoundOn=curPreferences.getBoolean("isSoundOn", true);

        setPreferences();
    }

    /**
     * Writes all four flags at once and commits synchronously.
     */
    private void setPreferences()
    {
        SharedPreferences curPreferences=getSharedPreferences(PREFERENCES_NAME,MODE_PRIVATE);
        SharedPreferences.Editor curEditor =  curPreferences.edit();

        curEditor.putBoolean("isBackCamera", isBackCamera);
        curEditor.putBoolean("isFirstRun", isFirstRun);
        curEditor.putBoolean("isApplicationRated", isApplicationRated);
        curEditor.putBoolean("isSoundOn", isSoundOn);
        curEditor.commit();
    }

    /**
     * Applies the digital font from assets to the rate number and its unit label.
     */
    private void setFonts()
    {
        Typeface curTypeFace=Typeface.createFromAsset(getAssets(), "fonts/digital_font.ttf");

        TextView txtEventRate=(TextView)findViewById(R.id.txtEventRate);
        TextView txtTextBPM=(TextView)findViewById(R.id.txtTextBPM);

        txtEventRate.setTypeface(curTypeFace);
        txtTextBPM.setTypeface(curTypeFace);
    }

    /**
     * Loads a banner ad; the test device from resources is registered only when that string is
     * non-empty. Any failure leaves the ad view empty.
     */
    private void addAdView()
    {
        try
        {
            AdView curAdView=(AdView)findViewById(R.id.adView);

            AdRequest.Builder curAdRequestBuilder=new AdRequest.Builder();
            if(!getResources().getString(R.string.ad_test_device_id).isEmpty()) curAdRequestBuilder.addTestDevice(getResources().getString(R.string.ad_test_device_id));
            AdRequest curAdRequest=curAdRequestBuilder.build();

            curAdView.loadAd(curAdRequest);
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Averages all non-empty intervals, keeps those within 50 percent of that average and returns
     * 60000 times the kept count over their sum. Example: 800, 820, 780 and 1600 average 1000;
     * 1600 deviates 60 percent and is dropped, so 3*60000/2400 = 75. Fewer than 3 entries before
     * or after filtering give -1.
     */
    private int calcEventAverageRate()
    {
        int curAvgRate=-1;
        int curAvgPeriod=0;
        int curCnt=0;

        for(int i=0;i<eventListSize;i++)
        {
            if(eventList[i]>0)
            {
                curCnt++;
                curAvgPeriod+=eventList[i];
            }
        }

        if(curCnt>=eventMinNumberThreshold)
        {
            curAvgPeriod/=curCnt;

            if(curAvgPeriod>0)
            {
                curCnt=0;
                int i;
                int curAcceptedPeriodSum=0;

                for(i=0;i<eventListSize;i++)
                {
                    if(eventList[i]>0)
                    {
                        if((Math.abs(eventList[i]-curAvgPeriod)*100/curAvgPeriod)<=eventMaxDispersionPercent)
                        {
                            curCnt++;
                            curAcceptedPeriodSum+=eventList[i];
                        }
                    }
                }

                if(curCnt>=eventMinNumberThreshold)
                {
                    if(curAcceptedPeriodSum>0)
                    {
                        curAvgRate = curCnt * 60000 / curAcceptedPeriodSum;
                        if (curAvgRate <= 0) curAvgRate = -1;
                    }
                }
            }
        }

        return curAvgRate;
    }

    // Averages the frame brightness into a 16x16 grid, finds the widest zone of same-sign
    // brightness change against the previous grid and counts an event when the change
    // turns from rising to falling.
    @Override
    public void onPreviewFrame(byte[] data,Camera camera)
    {
        // Camera frame callback. Each frame either resets the run while initializing or checks the
        // time limit, then builds the grid, checks neighbor contrast and runs zone detection
        // against the baseline. The display is refreshed at the end.
        try
        {
            if(camera!=null)
            {
                // Parameters are read from the field, not the passed camera, so a frame arriving
                // after switchCameraOff finds null and is skipped.
                Parameters curCameraParameters=getCameraParameters(deviceCamera);
                
                if(curCameraParameters!=null && curCameraParameters.getPreviewFormat()==ImageFormat.NV21)
                {
                    long curTimeMS=System.currentTimeMillis();
                    
                    // While initializing, the run counters and start time reset on every frame, so
                    // the 15 second limit counts only from a usable baseline.
                    if(detectorInitialization)
                    {
                        lastDetectionSign=0;
                        isFirstEventFound=false;
                        eventRateCalculated=-1;
                        noiseCnt=0;
                        measuringStartTimeMS=curTimeMS;
                        isMeasuringInfinite=false;
                    }
                    else
                    {
                        // The timed limit applies only while not open-ended; an unsaved rate is
                        // sent to the widget when the run stops.
                        if(!isMeasuringInfinite && curTimeMS>measuringStartTimeMS && (curTimeMS-measuringStartTimeMS)>=measuringMaxTimeMS)
                        {
                            if(deviceCamera!=null)
                            {
                                switchCameraOff();

                                if(lastEventRate>0 && !lastEventRateSaved) setLastWidgetEventRate();
                            }

                            refreshDesign(false);

                            // Returning here skips the grid work for a frame that arrived as the
                            // camera closed.
                            return;
                        }
                    }

                    Size curPreviewSize=curCameraParameters.getPreviewSize();

                    int curYFrom;
                    int curYTo=0;
                    int y;

                    for(y=0;y<gradMatrixY;y++)
                    {
                        curYFrom=curYTo;
                        // Cell bounds use integer scaling, so cells tile the whole frame with
                        // widths differing by at most one pixel; a 170 px width gives bounds 0,
                        // 10, 21, 31 and so on.
                        curYTo=curPreviewSize.height*(y+1)/gradMatrixY;

                        int curXFrom;
                        int curXTo=0;
                        int x;

                        for(x=0;x<gradMatrixX;x++)
                        {
                            curXFrom=curXTo;
                            curXTo=curPreviewSize.width*(x+1)/gradMatrixX;

                            int curBlockSize=(curXTo-curXFrom)*(curYTo-curYFrom);
                            int gradMatrixPos=y*gradMatrixX+x;

                            gradMatrixCur[gradMatrixPos]=0;

                            if(curBlockSize>0)
                            {
                                for(int j=curYFrom;j<curYTo;j++)
                                {
                                    for(int i=curXFrom;i<curXTo;i++)
                                    {
                                        // Reads the luminance byte at column i of row j; masking
                                        // with 0xFF turns the signed byte into 0 to 255.
                                        int curDataPos=curPreviewSize.width*j+i;
                                        int curPixel=data[curDataPos]&0xFF;

                                        gradMatrixCur[gradMatrixPos]+=curPixel;
                                    }
                                }

                                // Integer mean of the cell; an empty cell keeps 0.
                                gradMatrixCur[gradMatrixPos]/=curBlockSize;
                            }
                        }
                    }

                    // Largest difference between each inner cell and its left and upper neighbors;
                    // the outer ring is only compared as a neighbor.
                    int maxNeighborDelta=0;

                    for(y=1;y<gradMatrixY-1;y++)
                    {
                        for(int x=1;x<gradMatrixX-1;x++)
                        {
                            int gradMatrixPos=y*gradMatrixX+x;

                            maxNeighborDelta=Math.max(maxNeighborDelta,Math.max((x>0 ? Math.abs(gradMatrixCur[gradMatrixPos]-gradMatrixCur[gradMatrixPos-1]):0),(y>0 ? Math.abs(gradMatrixCur[gradMatrixPos]-gradMatrixCur[gradMatrixPos-gradMatrixX]):0)));
                        }
                    }
                    
                    if(maxNeighborDelta>neighborDeltaThreshold)
                    {
                        // Too much contrast restarts initialization without touching the baseline,
                        // so the next acceptable frame becomes the new baseline.
                        detectorInitialization=true;
                    }
                    else
                    {
                        boolean isDetectionDone=false;

                        if(detectorInitialization)
                        {
                            // The first acceptable frame after initialization only becomes the
                            // baseline; no pulse logic runs for it.
                            isDetectionDone=true;
                        }
                        else
                        {
                            int i;

                            // Differences are taken against the baseline, not the previous frame,
                            // so a slow change accumulates until a zone is wide enough to accept.
                            for(i=0;i<gradMatrixSize;i++)
                            {
                                gradMatrixDelta[i]=gradMatrixCur[i]-gradMatrixPrev[i];
                            }

                            int actionZoneDetCntIdx=0;

                            for(i=0;i<gradMatrixSize;i++)
                            {
                                actionZoneDetMatrix[i]=0;
                                actionZoneDetWeight[i]=0;
                                actionZoneDetSign[i]=0;
                            }

                            // Single-pass labeling over the inner 14x14 cells: a changed cell
                            // starts a new label if it has none, then passes its label to its
                            // right, lower and lower-right neighbors when they changed in the same
                            // direction and are unlabeled. Labels spread only rightward and
                            // downward, so one connected region can end up with several labels.
                            for(y=1;y<gradMatrixY-1;y++)
                            {
                                for(int x=1;x<gradMatrixX-1;x++)
                                {
                                    int gradMatrixPos=y*gradMatrixX+x;

                                    if(Math.abs(gradMatrixDelta[gradMatrixPos])>=detectionThreshold)
                                    {
                                        if(actionZoneDetMatrix[gradMatrixPos]==0)
                                        {
                                            actionZoneDetCntIdx++;
                                            actionZoneDetMatrix[gradMatrixPos]=actionZoneDetCntIdx;
                                            actionZoneDetWeight[actionZoneDetCntIdx-1]=1;
                                            actionZoneDetSign[actionZoneDetCntIdx-1]=(gradMatrixDelta[gradMatrixPos]>0 ? 1:-1);
                                        }

                                        // The x and y bounds keep each neighbor inside the inner
                                        // cells.
                                        if(x<gradMatrixX-2 && actionZoneDetMatrix[gradMatrixPos+1]==0 && ((gradMatrixDelta[gradMatrixPos]>0 && gradMatrixDelta[gradMatrixPos+1]>=detectionThreshold) || (gradMatrixDelta[gradMatrixPos]<0 && gradMatrixDelta[gradMatrixPos+1]<=-1*detectionThreshold)))
                                        {
                                            actionZoneDetMatrix[gradMatrixPos+1]=actionZoneDetMatrix[gradMatrixPos];
                                            actionZoneDetWeight[actionZoneDetMatrix[gradMatrixPos]-1]++;
                                        }

                                        if(y<gradMatrixY-2 && actionZoneDetMatrix[gradMatrixPos+gradMatrixX]==0 && ((gradMatrixDelta[gradMatrixPos]>0 && gradMatrixDelta[gradMatrixPos+gradMatrixX]>=detectionThreshold) || (gradMatrixDelta[gradMatrixPos]<0 && gradMatrixDelta[gradMatrixPos+gradMatrixX]<=-1*detectionThreshold)))
                                        {
                                            actionZoneDetMatrix[gradMatrixPos+gradMatrixX]=actionZoneDetMatrix[gradMatrixPos];
                                            actionZoneDetWeight[actionZoneDetMatrix[gradMatrixPos]-1]++;
                                        }

                                        if(x<gradMatrixX-2 && y<gradMatrixY-2 && actionZoneDetMatrix[gradMatrixPos+gradMatrixX+1]==0 && ((gradMatrixDelta[gradMatrixPos]>0 && gradMatrixDelta[gradMatrixPos+gradMatrixX+1]>=detectionThreshold) || (gradMatrixDelta[gradMatrixPos]<0 && gradMatrixDelta[gradMatrixPos+gradMatrixX+1]<=-1*detectionThreshold)))
                                        {
                                            actionZoneDetMatrix[gradMatrixPos+gradMatrixX+1]=actionZoneDetMatrix[gradMatrixPos];
                                            actionZoneDetWeight[actionZoneDetMatrix[gradMatrixPos]-1]++;
                                        }
                                    }
                                }
                            }

                            // The zone with the most cells wins; among equal weights the earliest
                            // label is kept.
                            int mostWideZoneWeight=0;
                            int mostWideZoneSign=0;
                            
                            for(i=0;i<actionZoneDetCntIdx;i++)
                            {
                                if(actionZoneDetWeight[i]>mostWideZoneWeight)
                                {
                                    mostWideZoneWeight=actionZoneDetWeight[i];
                                    mostWideZoneSign=actionZoneDetSign[i];
                                }
                            }
                            
                            // Weight times 100 must reach 1988, which takes 20 or more cells.
                            // Otherwise the previous sign is reused, so no transition can be seen
                            // and the baseline is kept.
                            if(mostWideZoneSign!=0 && (mostWideZoneWeight*100)>=1988)
                            {
                                isDetectionDone=true;
                            }
                            else mostWideZoneSign=lastDetectionSign;
                                
                            // Brightness turning from rising to falling marks a pulse.
                            if(lastDetectionSign>0 && mostWideZoneSign<0)
                            {
                                if(isFirstEventFound)
                                {
                                    lastEventNoisy=false;

                                    // Example: an 850 ms interval lies between 200 and 3000, so it
                                    // is stored, drawn as a heart, the rate is recalculated and
                                    // the sound plays.
                                    if(curTimeMS>lastEventTimeMS && (curTimeMS-lastEventTimeMS)>=eventDetectionThresholdMinMS && (curTimeMS-lastEventTimeMS)<=eventDetectionThresholdMaxMS)
                                    {
                                        if(noiseCnt>0) noiseCnt--;

                                        eventList[eventListPos]=(int)(curTimeMS-lastEventTimeMS);
                                        eventListPos=(eventListPos+1)%eventListSize;

                                        incGraphHeartEventCnt();

                                        int curRate=calcEventAverageRate();
                                        
                                        if(curRate>0)
                                        {
                                            eventRateCalculated = curRate;
                                            lastEventRate=eventRateCalculated;
                                            // A new rate makes the value count as unsaved again,
                                            // which brings back the save buttons after the run.
                                            lastEventRateSaved=false;
                                        }

                                        playEventSound();
                                    }
                                    else
                                    {
                                        // Intervals over 3000 ms fall through without counting as
                                        // noise, but still move the reference time below.
                                        if(curTimeMS>lastEventTimeMS && (curTimeMS-lastEventTimeMS)<eventDetectionThresholdMinMS)
                                        {
                                            noiseCnt++;

                                            // Ten net noisy intervals clear both rates, mark them
                                            // handled so no save button appears, set the noise
                                            // message and stop the camera.
                                            if(noiseCnt>=noiseCntThreshold)
                                            {
                                                eventRateCalculated=-1;

                                                lastEventRate=-1;
                                                lastEventRateSaved=true;
                                                lastEventNoisy=true;

                                                if(deviceCamera!=null) switchCameraOff();

                                                refreshDesign(false);

                                                return;
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    // The first pulse clears the interval buffer and restarts the
                                    // time limit from now.
                                    isFirstEventFound=true;
                                    eventListPos=0;
                                    eventRateCalculated=-1;
                                    measuringStartTimeMS=curTimeMS;

                                    for(i=0;i<eventListSize;i++)
                                    {
                                        eventList[i]=0;
                                    }
                                }

                                // Every rising-to-falling transition that reaches here becomes the
                                // reference for the next interval, including ones that were not
                                // stored.
                                lastEventTimeMS=curTimeMS;
                            }
                            
                            // When the zone was too small, this stores the sign carried over from
                            // the previous frame, so the direction is unchanged.
                            lastDetectionSign=mostWideZoneSign;
                        }

                        // The baseline is replaced only by an accepted frame; this is also where
                        // initialization ends.
                        if(isDetectionDone)
                        {
                            for(int i=0;i<gradMatrixSize;i++)
                            {
                                gradMatrixPrev[i]=gradMatrixCur[i];
                            }

                            detectorInitialization = false;
                        }
                    }
                    
                    // Refreshing every frame keeps the countdown, rate text and buttons current.
                    refreshDesign(false);
                }
            }
        }
        catch(Exception e)
        {

        }
    }
}
