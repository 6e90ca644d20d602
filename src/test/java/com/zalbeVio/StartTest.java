package com.zalbeVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalbeVio.helpers.DBHelper;
import com.zalbeVio.intro.IntroActivity;
import com.zalbeVio.utils.MD5;

import org.junit.Test;

import java.io.File;

public class StartTest extends AppTest {

    @Test
    public void firstStartCopiesWatermarksEncodesTheSampleAndOpensTheIntro() throws Exception {
        final Splash splash = start(Splash.class);
        waitFor(() -> splash.isFinishing());
        next(splash, IntroActivity.class);

        assertEquals(splash.getString(R.string.watermark_md5), MD5.calculateMD5(new File(filesDir(), "watermark.png")));
        assertEquals(splash.getString(R.string.watermark_big_md5), MD5.calculateMD5(new File(filesDir(), "watermark_big.png")));
        DBHelper db = new DBHelper(splash);
        db.open();
        assertEquals(1, db.getSyncShas().size());
        db.close();
        assertTrue(new File(splash.getExternalFilesDir(null), "sample.mp4").length() > 0);
    }
}
