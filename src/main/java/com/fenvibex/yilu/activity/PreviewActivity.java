/*
 * Shows a local image named by the path intent extra, decoded and sampled to the image view's
 * size, and lets the user send a delete result back to the caller.
 */
package com.fenvibex.yilu.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.base.AppStorage;
import com.fenvibex.yilu.base.BaseActivity;

public class PreviewActivity extends BaseActivity {

    ImageView imageView;
    String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Back();
        Title(getResources().getString(R.string.tpyl));
        Button deleteButton = (Button) findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller gets delete=true in the result intent; nothing is removed here.
                Intent intent = new Intent();
                intent.putExtra("delete", true);
                BackActivity(intent);
            }
        });

        this.imageView = (ImageView) findViewById(R.id.main_image);

        final Object path = GetIntentData("path");
        // Without a path the screen closes at once, before imagePath is set.
        if(path == null) {
            BackActivity();
            return;
        }
        this.imagePath = path.toString();
    }

    @Override
    protected void viewFirstLoad(){
        // The view's width and height are the sampling target, so they must be known by the time
        // viewFirstLoad runs.
        Bitmap bitmap = AppStorage.decodeSampledFile(imagePath.toString(), this.imageView.getWidth(), this.imageView.getHeight());
        this.imageView.setImageBitmap(bitmap);
    }
}
