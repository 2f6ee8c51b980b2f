/*
 * Suspending import of a picked text file through the view model, followed by a success or failure
 * toast based on the returned result.
 */
package com.zenlerel.swordholder.ui.screen

import android.content.Context
import android.net.Uri
import com.zenlerel.swordholder.R
import com.zenlerel.swordholder.ui.activity.BaseActivity
import com.zenlerel.swordholder.viewmodel.WorksViewModel

class ImportTxtFileAction(
    private val viewModel: WorksViewModel,
    private val uri: Uri,
    private val context: Context,
) {
    suspend fun importTxtFile() {
        val result = viewModel.handleTxtFileImport(uri)
        // Toasts show only if the context is a BaseActivity; any other context gets no message.
        if (result.isSuccess) {
            (context as? BaseActivity)?.toast(context.getString(R.string.import_success))
        } else {
            (context as? BaseActivity)?.toast(context.getString(R.string.import_failed))
        }
    }
}
