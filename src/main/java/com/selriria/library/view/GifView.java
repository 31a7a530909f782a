package com.selriria.library.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.selriria.AppOrder.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loops a gif asset named by the gifAsset attribute, redrawing continuously from the moment of the
 * first draw.
 */
public class GifView extends View {
    /**
     * This constructor reads no attributes, so movie stays null and the view draws nothing.
     */
    public GifView(Context context) throws IOException {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) throws IOException {
        super(context, attrs);
        init(attrs);
    }

    public GifView(Context context, AttributeSet attrs, int defStyle) throws IOException
    {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) throws IOException
    {
        TypedArray a=getContext().obtainStyledAttributes(attrs,R.styleable.GifView);
        // first attribute of the GifView styleable: asset name of the gif
        String gifSource = a.getString(R.styleable.GifView_gifAsset);
        // A name that matches no asset throws IOException out of the constructor.
        InputStream inputStream = getResources().getAssets().open(gifSource);
        movie = Movie.decodeStream(inputStream);
        a.recycle();
    }

    private Movie movie;
    private long moviestart;

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (movie == null)   // made in code with no gif source: nothing to draw
        {
            return;
        }

        final long now=SystemClock.uptimeMillis();

        final Paint p = new Paint();
        p.setAntiAlias(true);

        // Zero means the first frame has not been drawn yet; uptime is never zero once the view
        // can draw.
        if (moviestart==0)   // first time
        {
            moviestart = now;
        }

        // a single-frame gif has a duration of 0 and always shows its frame at time 0
        int relTime = movie.duration() == 0 ? 0 : (int) ((now - moviestart) % movie.duration());
        // Example: with a 1000 ms gif and 2500 ms since the start, the frame at 500 ms is shown.
        movie.setTime(relTime);
        movie.draw(canvas, 0, 0);
        // Requests the next draw at once, so the animation runs for as long as the view is drawn.
        this.invalidate();
    }

}
