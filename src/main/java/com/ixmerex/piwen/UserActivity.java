/*
 * Fills four text fields from the user JSON passed in by the page, and lets each of ten finger
 * images be tapped to capture a print. The USB reader and the flag saying whether it is linked
 * both come from the Global singleton. Each capture grabs one image, has the reader build a BMP,
 * and decodes that into the tapped view.
 */
package com.ixmerex.piwen;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ellavo.fpdevice.FAP30UsbReader;
import com.ixmerex.data.Global;
import com.ixmerex.piwen.databinding.ActivityUserBinding;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 指纹简易登记/编辑窗口: shows the user that the page passed under "user" and captures each finger
 * from the shared USB reader into its image.
 */
public class UserActivity extends AppCompatActivity {

    private ActivityUserBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityUserBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // The JSON object's keys are the field ids less "xw".
        try {
            // A malformed extra lands in the catch and shows a toast. optString gives an empty
            // string for any absent key, so a user with missing fields still loads.
            JSONObject user = new JSONObject(getIntent().getStringExtra("user"));
            binding.xwname.setText(user.optString("name"));
            binding.xwsex.setText(user.optString("sex"));
            binding.xwpho.setText(user.optString("pho"));
            binding.xwbsd.setText(user.optString("bsd"));
        } catch (JSONException e) {
            Toast.makeText(this, "传递参数错误", Toast.LENGTH_LONG).show();
        }

        ImageView[] fingers = {binding.fpImage0, binding.fpImage1, binding.fpImage2, binding.fpImage3,
                binding.fpImage4, binding.fpImage5, binding.fpImage6, binding.fpImage7,
                binding.fpImage8, binding.fpImage9};
        // Each listener closes over its own final loop variable, so a tap fills the image that was
        // tapped.
        for (final ImageView finger : fingers) {
            finger.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    capture(finger);
                }
            });
        }
    }

    //采集一枚指纹到该手指的图像
    private void capture(ImageView finger) {
        // Checked first, so a tap while the reader is unlinked shows a toast and never calls into
        // the reader.
        if (!Global.getInstance().isFAP30UsbReaderLinked()) {
            Toast.makeText(this, "指纹仪未连接", Toast.LENGTH_SHORT).show();
            return;
        }
        FAP30UsbReader reader = Global.getInstance().getFAP30UsbReader();
        // GetImage returns 0 for a captured image; any other value shows a failure toast and
        // leaves the finger's image as it was.
        if (reader.GetImage() != 0) {
            Toast.makeText(this, "指纹采集失败", Toast.LENGTH_SHORT).show();
            return;
        }
        reader.ImageToBitmap();
        // Decodes the first bmpsize[0] bytes of bmpdata, as ImageToBitmap has just left them.
        finger.setImageBitmap(BitmapFactory.decodeByteArray(reader.bmpdata, 0, reader.bmpsize[0]));
    }
}
