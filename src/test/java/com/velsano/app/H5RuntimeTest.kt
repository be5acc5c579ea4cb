/*
 * Tests the H5 hot update path with real files in a temporary directory and a StubBackend serving
 * a signed manifest. updater fixes the public key per call: one test uses the stub's key and the
 * other a different one. App build 18 and the bundled h5/index.html are given as the current
 * state.
 */
package com.velsano.app

import com.velsano.app.h5runtime.FileH5RuntimeStorage
import com.velsano.app.h5runtime.H5RuntimeConfig
import com.velsano.app.h5runtime.H5RuntimeManager
import com.velsano.app.h5runtime.H5RuntimeSource
import com.velsano.app.h5runtime.H5RuntimeUpdater
import com.velsano.stub.StubBackend
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Hot update against the stub backend: fetch, verify, stage, activate at cold start, roll back. */
class H5RuntimeTest {
    private val backend = StubBackend().start()
    /**
     * A fresh temporary directory per test, removed with everything in it by stop.
     */
    private val root: File = Files.createTempDirectory("h5").toFile()
    private val manager = H5RuntimeManager(FileH5RuntimeStorage(root))

    @After
    fun stop() {
        backend.stop()
        root.deleteRecursively()
    }

    private fun updater(key: ByteArray) = H5RuntimeUpdater(
        manager = manager,
        fetcher = H5RuntimeConfig.UrlFetcher(),
        publicKeyFor = { key },
        appBuild = 18L,
        expectedChannel = H5RuntimeConfig.CHANNEL,
        currentSource = { H5RuntimeSource.Bundled("h5/index.html") },
    )

    @Test
    fun signedUpdateIsStagedActivatedAndRolledBack() {
        val staged = updater(backend.publicKey).checkAndStage(H5RuntimeConfig.manifestUrl(backend.baseURL))
        assertTrue(staged.toString(), staged is H5RuntimeUpdater.Outcome.Staged)
        // Selecting at cold start turns the staged version into the active Downloaded source.
        val selection = manager.selectAtColdStart()
        val source = selection.source as H5RuntimeSource.Downloaded
        assertTrue(File(source.rootDirectory, "index.html").readText().contains("main.js"))

        // A damaged active version falls back to the bundled page.
        File(source.rootDirectory, "index.html").delete()
        // With the active version's index.html gone, the next cold start returns the bundled page.
        assertEquals(H5RuntimeSource.Bundled("h5/index.html"), manager.selectAtColdStart().source)
    }

    @Test
    fun manifestSignedWithAnotherKeyIsNotStaged() {
        // A key that did not sign the manifest fails at stage verify-manifest, and nothing is left
        // pending.
        val outcome = updater(ByteArray(32) { 1 }).checkAndStage(H5RuntimeConfig.manifestUrl(backend.baseURL))
        assertEquals("verify-manifest", (outcome as H5RuntimeUpdater.Outcome.Failed).stage)
        assertEquals(null, manager.readPending())
    }
}
