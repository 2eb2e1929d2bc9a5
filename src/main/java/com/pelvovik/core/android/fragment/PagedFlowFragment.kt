/*
 * Shows a page whose two buttons let the user enable or block the parent flow's progress through
 * ProgressParent. When the parent requests progress, the fragment shows a progress indicator,
 * waits for a fixed delay and then confirms progress. No real work is done before confirming.
 */
package com.pelvovik.core.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.ProgressChild
import com.pelvovik.core.android.helper.ProgressParent
import com.pelvovik.core.android.util.after

class PagedFlowFragment: SRBaseFragment(), ProgressChild {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_paged_flow, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Allow the parent to progress
        requireView().findViewById<Button>(R.id.enableNextButton).setOnClickListener {
            ProgressParent.enableProgress(this, true)
        }

        // Block the parent from progressing
        requireView().findViewById<Button>(R.id.disableNextButton).setOnClickListener {
            ProgressParent.enableProgress(this, false)
        }
    }

    /**
     * The enable state set by the buttons is not checked here, so whether this is called depends
     * on the parent.
     */
    override fun parentRequestsProgress() {
        showProgress(true)

        activity?.after(2000) {
            showProgress(false)
            // Confirmation comes only after the delayed callback, so the parent waits for it
            // before moving on.
            ProgressParent.confirmProgress(this)
        }
    }


}
