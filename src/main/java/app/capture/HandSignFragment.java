package app.capture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

/**
 * Wraps a SignController view with start and clear buttons, plus an optional image area.
 */
public class HandSignFragment extends Fragment implements View.OnClickListener
{
    private View rootView;
    private View imageContainer;
    private SignController handSignView;


    private void bindClickListeners()
    {
        ((TextView)rootView.findViewById(ResourceIds.startButton)).setOnClickListener(this);
        ((TextView)rootView.findViewById(ResourceIds.clearButton)).setOnClickListener(this);
    }


    /**
     * Sizes the container to the bitmap's pixel size. With no bitmap, it uses a 600x200 area with
     * background -1, which is opaque white as an ARGB int.
     */
    private void showImage(Bitmap image)
    {
        if(image != null)
        {
            ImageView imageView = (ImageView) rootView.findViewById(ResourceIds.resultImage);
            int w = image.getWidth();
            int h = image.getHeight();

            String size = ""+w+"x"+h;

            // Params are changed in place before the first layout, so they take effect without
            // calling setLayoutParams.
            imageContainer.getLayoutParams().width = w;
            imageContainer.getLayoutParams().height = h;


            imageView.setImageBitmap(image);
        }
        else
        {
            imageContainer.getLayoutParams().width = 600;
            imageContainer.getLayoutParams().height = 200;

            imageContainer.setBackgroundColor(-1);
        }
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();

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
     * Same as newInstanceCropped with cropping off.
     */
    public static HandSignFragment newInstance(String path)
    {
        return newInstanceCropped(path, false);
    }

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
            // Neither factory sets "image", so fragments built by them show the placeholder.
            String image = args.getString("image");
            String path = args.getString("path");
            boolean crop = args.getBoolean("crop", false);

            handSignView = (SignController) rootView.findViewById(ResourceIds.handSignView);
            imageContainer = rootView.findViewById(ResourceIds.imageContainer);

            handSignView.setCrop(crop);

            // With no path, the controller keeps its own save path.
            if(path != null)
            {
                handSignView.setSavePath(path);
            }


            // If the activity does not implement SignActionListener, no sign actions are reported.
            if (getActivity() instanceof SignActionListener)
            {
                handSignView.setHandSignActionListener((SignActionListener) getActivity());
            }

            showImage(image != null ? BitmapFactory.decodeFile(image) : null);
            bindClickListeners();
        }
        return rootView;
    }
}
