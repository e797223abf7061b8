/*
 * Hosts a SignController view with start and clear buttons, an instruction text and a result image
 * area, all set up from the fragment arguments. The factory methods build the bundle: path and
 * crop always, and image, instructions and useCapture only in the four-argument form. onCreateView
 * passes crop, the save path and the activity, when it is a SignActionListener, to the view. When
 * asked, it also places a CameraFragment into the capture container, then shows the image file or
 * a blank placeholder.
 */
package app.capture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.ids.LayoutIds;
import app.ids.ResourceIds;

import app.callback.SignActionListener;
import app.callback.SignController;

import java.io.File;

public class HandSignFragment extends Fragment implements View.OnClickListener
{
    private View rootView;
    private View imageContainer;
    private SignController handSignView;


    /**
     * Both buttons route to this fragment's onClick, which tells them apart by view id.
     */
    private void bindClickListeners()
    {
        ((TextView)rootView.findViewById(ResourceIds.startButton)).setOnClickListener(this);
        ((TextView)rootView.findViewById(ResourceIds.clearButton)).setOnClickListener(this);
    }


    /**
     * Sizes the container to the bitmap's pixel size. With no bitmap, it uses a 600x200 area with
     * a white background.
     */
    private void showImage(Bitmap image)
    {
        if(image != null)
        {
            ImageView imageView = (ImageView) rootView.findViewById(ResourceIds.resultImage);
            int w = image.getWidth();
            int h = image.getHeight();

            String size = ""+w+"x"+h;

            // The layout params are changed in place, in pixels, so the container matches the
            // bitmap exactly, e.g. a 300x100 bitmap gives a 300x100 container.
            imageContainer.getLayoutParams().width = w;
            imageContainer.getLayoutParams().height = h;


            imageView.setImageBitmap(image);
        }
        else
        {
            imageContainer.getLayoutParams().width = 600;
            imageContainer.getLayoutParams().height = 200;

            imageContainer.setBackgroundColor(Color.WHITE);
        }
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();

        // Clicks from any other view id are ignored.
        if (id == ResourceIds.startButton)
        {
            handSignView.start();
        }
        else if (id == ResourceIds.clearButton)
        {
            handSignView.clear();
        }
    }

    /**
     * With useCapture, the camera covers the fragment until a picture is accepted; the host
     * activity gets it as an ImageSaveListener.
     */
    public static HandSignFragment newInstance(String image, String path, String instructions, boolean useCapture)
    {
        // Reuses the path factory, so crop is false here; the extra keys are added to that same
        // bundle.
        HandSignFragment handSignFragment = newInstance(path);
        Bundle args = handSignFragment.getArguments();

        args.putString("image", image);
        args.putString("instructions", instructions);
        args.putBoolean("useCapture", useCapture);

        return handSignFragment;
    }

    public static HandSignFragment newInstance(String path)
    {
        return newInstanceCropped(path, false);
    }

    /**
     * Sets only path and crop; instructions and useCapture stay absent and are read as null and
     * false.
     */
    public static HandSignFragment newInstanceCropped(String path, boolean crop)
    {
        HandSignFragment handSignFragment = new HandSignFragment();
        Bundle args = new Bundle();

        args.putString("path", path);
        args.putBoolean("crop", crop);

        handSignFragment.setArguments(args);

        return handSignFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        rootView = inflater.inflate(LayoutIds.handSignLayout, container, false);

        if(isAdded())
        {
            Bundle args = getArguments();
            // Only the four-argument factory sets "image"; without it the placeholder is shown.
            String image = args.getString("image");
            String path = args.getString("path");
            boolean crop = args.getBoolean("crop", false);

            // The layout must hold a SignController under this id, or the cast fails.
            handSignView = (SignController) rootView.findViewById(ResourceIds.handSignView);
            imageContainer = rootView.findViewById(ResourceIds.imageContainer);

            handSignView.setCrop(crop);

            // With a null path the view keeps its own save path.
            if(path != null)
            {
                handSignView.setSavePath(path);
            }


            // If the activity does not implement SignActionListener, no listener is set.
            if (getActivity() instanceof SignActionListener)
            {
                handSignView.setHandSignActionListener((SignActionListener) getActivity());
            }

            ((TextView) rootView.findViewById(ResourceIds.instructionsText)).setText(args.getString("instructions"));

            // Skipped when restoring, since the child fragment manager then restores the existing
            // CameraFragment instead of adding a new one with a new file name.
            if (args.getBoolean("useCapture", false) && savedInstanceState == null)
            {
                // A new cache file named from the current time in milliseconds, e.g.
                // "<millis>.jpg"; the camera picks picture widths from 1500 to 2500.
                String capture = new File(getActivity().getCacheDir(), System.currentTimeMillis() + ".jpg").getAbsolutePath();
                getChildFragmentManager().beginTransaction()
                        .replace(ResourceIds.captureContainer, CameraFragment.newInstance(capture, 1500, 2500)).commit();
            }

            // decodeFile returns null for a file it cannot decode, which also leads to the
            // placeholder.
            showImage(image != null ? BitmapFactory.decodeFile(image) : null);
            bindClickListeners();
        }
        return rootView;
    }
}
