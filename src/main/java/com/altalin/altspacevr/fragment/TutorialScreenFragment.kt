/*
 * Shows a single tutorial page. The TutorialData object that newInstance stores in the arguments
 * Bundle is read back in onCreate and used to fill the title, the body and the image when the view
 * is created.
 */
package com.altalin.altspacevr.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.altalin.altspacevr.R
import com.altalin.altspacevr.utils.SELogUtil
import com.altalin.altspacevr.vo.TutorialData

import org.jetbrains.anko.imageResource

class TutorialScreenFragment : Fragment() {

    var data: TutorialData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        log.d("onCreate")
        super.onCreate(savedInstanceState)
        // arguments is null if the fragment was not built through newInstance, and that makes this
        // line throw.
        data = arguments.getSerializable(KEY_DATA) as TutorialData?
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        log.d("onCreateView")
        val v = inflater!!.inflate(R.layout.tutorial_item_view, container, false)

        val tutorialTitle : TextView = v.findViewById<TextView>(R.id.tutorialTitle)
        val tutorialBody: TextView = v.findViewById<TextView>(R.id.tutorialBody)
        // Safe calls leave both text views empty when data is null.
        tutorialTitle.text = data?.title
        tutorialBody.text = data?.body

        val tutorialImage : ImageView = v.findViewById<ImageView>(R.id.tutorialImage)
        // Unlike the text fields, this throws a NullPointerException when data is null.
        tutorialImage.imageResource = data!!.imageResource

        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Only this class can reassign the key, so newInstance and onCreate always use the same
         * Bundle key.
         */
        var KEY_DATA = "TutorialScreenFragment.data"
            private set

        val log = SELogUtil(TutorialScreenFragment::class.java)

        /**
         * The data goes through the arguments Bundle, so it is restored when the system recreates
         * the fragment.
         */
        fun newInstance(data : TutorialData): TutorialScreenFragment {
            log.d("newInstance")
            val screen = TutorialScreenFragment();
            val args = Bundle();
            args.putSerializable(KEY_DATA, data);
            screen.arguments = args
            return screen
        }
    }

}
