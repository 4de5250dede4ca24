/*
 * Runs a fingerprint-gated signing session through a FingerprintManager callback: once the user
 * authenticates, HMAC-SHA256 and ECDSA operations queued by callers run one at a time inside
 * onAuthenticationSucceeded, until an exit job ends the loop. Callers run config, then
 * startAuthenticate, then waitReady, and check getAuthResult for BIO_READY. They then make any
 * number of HMAC or ECDSA calls and finish with Exit. One lock and condition guard both the
 * session state in authResult and the job queue, while each job carries its own lock for its
 * result. A HandlerThread with its own Handler shows the dialog, dismisses it after success, and
 * quits its looper when MSG_DISMISS arrives.
 */
package com.ixderex.corekmsutils;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.RequiresApi;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

@RequiresApi(api = Build.VERSION_CODES.M)
public class SessionAuthCallbackM extends FingerprintManager.AuthenticationCallback implements ISessionAuthCallback{
    /**
     * Shared by the state methods (fingerprintSetState, waitReady, waitExit) and the queue methods
     * (putJob, getJob). Because one condition serves both, each waiter re-checks its own predicate
     * in a loop after it wakes.
     */
    private ReentrantLock   lock        = new ReentrantLock();
    private Condition       condition   = lock.newCondition();

    /**
     * Current session state; it is replaced as a whole object under lock, never changed in place.
     */
    private AuthResult  authResult = new AuthResult();

    /**
     * FIFO of jobs passed from caller threads to the loop in onAuthenticationSucceeded; putJob and
     * getJob touch it only while holding lock.
     */
    private Queue<IJob> jobQueue    = new LinkedList<>();
    private Context     context     = null;
    private CancellationSignal cancellationSignal = null;

    /**
     * Created anew by each startAuthenticate. stopAuthenticate joins it, which returns only after
     * its looper is quit in the MSG_DISMISS branch or after a failed dialog start.
     */
    FingerPrintDialogThread handlerThread = null;
    FingerPrintHandler      handler       = null;

    /**
     * Stored by config and read by the handler when it builds the dialog, so config must run
     * before startAuthenticate.
     */
    private String m_title;
    private String m_subTitle;
    private int m_authType;

    public SessionAuthCallbackM(Context context)
    {
        this.context = context;
    }

    public void config(SystemKeys.Session session, String title, String subTitle, int authType) throws Exception
    {
        // Fails here on the caller's thread, rather than later on the handler thread where the
        // dialog is built and the error would only be logged.
        if (context == null)
            throw new SystemKeysException(SystemKeysException.EM_ERR_InvalidParameter,"application context must not be null");

        m_title = title;
        m_subTitle = subTitle;
        m_authType = authType;
    }

    public void startAuthenticate() throws Exception
    {
        try {
            // The attempt starts with no result and no job left from an earlier one.
            fingerprintSetState(AuthResultCode.BIO_UNSET, null);
            jobQueue.clear();
            handlerThread = new FingerPrintDialogThread(this, "fingerprintDialogM");
            handlerThread.start();

            // getLooper on a started HandlerThread blocks until its looper is prepared, so the
            // handler below is always bound to a running looper.
            Looper looper = handlerThread.getLooper();

            handler = new FingerPrintHandler(this, looper);
            // The dialog is built and shown on the handler thread, not the caller's; this call
            // returns at once and the caller then blocks in waitReady.
            handler.sendEmptyMessage(FingerPrintHandler.MSG_START_AUTH_DIALOG);
        }
        catch(Exception ex) {
            L.e("startAuthenticate", ex.toString(),ex);
            // Any failure, from thread start or handler creation, is logged and rethrown wrapped
            // in SystemKeysException.
            throw new SystemKeysException(ex);
        }
    }

    /** région job procedure **/
    private IJob getJob() throws Exception
    {
        // Called only by the job loop. It blocks while the queue is empty and re-polls after each
        // wake, because fingerprintSetState signals the same condition and can wake this wait with
        // no job queued.
        lock.lock();
        try {
            IJob job = null;
            while( (job = this.jobQueue.poll()) == null) {
                condition.await();
            }

            return job;
        }
        finally {
            lock.unlock();
        }
    }

    private void putJob(IJob j) throws Exception
    {
        // Queues the job and signals the shared condition so a waiting getJob picks it up; HMAC
        // and ECDSA then block on the job's own condition for the result.
        lock.lock();
        try {
            this.jobQueue.add(j);
            condition.signal();
        }
        finally {
            lock.unlock();
        }
    }


    /** job action **/
    class JobExit implements IJob
    {
        /**
         * Returning false is the job loop's stop signal; the loop then records BIO_EXIT, which
         * releases waitExit.
         */
        public boolean Run() throws Exception
        {
            L.i("JobExit::Run","run exit from fingerprint auth session");
            lock.lock();
            try {
                condition.signal();
                return false;
            }
            finally {
                lock.unlock();
            }
        }

        /**
         * Always reports BIO_OK; Exit does not read it and checks the session state instead.
         */
        public AuthResult getAuthResult() {
            return new AuthResult(AuthResultCode.BIO_OK,null);
        }

        @Override
        public String toString()
        {
            return "SessionAuthCallbackM.EXIT";
        }
    }

    /**
     * Carries one HMAC request from a caller thread to the job loop. Its own lock and condition
     * shadow the session's, so the caller wakes only for this job's outcome and not for session
     * state changes.
     */
    class JobHMAC implements IJob {
        public ReentrantLock lock = new ReentrantLock();
        public Condition condition = lock.newCondition();

        public AuthResult authResult = new AuthResult();

        public byte []  dataOut = null;
        public byte []  dataIn = null;

        public SecretKey macKey;

        public JobHMAC(SecretKey k, byte [] dataIn)
        {
            this.macKey = k;
            this.dataIn = dataIn;
        }

        public AuthResult getAuthResult()
        {
            return authResult;
        }

        public byte [] getDataOut()  throws Exception
        {
            this.Wait();
            return this.dataOut;
        }

        /**
         * Runs on the job loop's thread. Success and exception alike replace authResult and signal
         * in finally, so Wait returns for every outcome; true keeps the loop running even after an
         * error.
         */
        public boolean Run() throws Exception
        {
            L.i("JobHMAC::Run", "run HMAC from fingerprint auth session");
            lock.lock();
            try {
                // HmacSHA256 always yields a 32-byte tag, whatever the length of dataIn.
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(macKey);

                this.dataOut = mac.doFinal(this.dataIn);
                this.authResult = new AuthResult(AuthResultCode.BIO_OK,null);
                return true;
            }
            catch(Exception ex) {
                this.authResult = new AuthResult(AuthResultCode.BIO_OPERR,ex);
                return true;
            }
            finally {
                condition.signal();
                lock.unlock();
            }
        }


        /**
         * Blocks while the code is BIO_UNSET, so a caller stays here until the loop has run this
         * job.
         */
        private void Wait() throws Exception
        {
            lock.lock();
            try {
                while (this.authResult.authResultCode == AuthResultCode.BIO_UNSET) {
                    condition.await();
                }

            }
            finally {
                lock.unlock();
            }
        }

        @Override
        public String toString()
        {
            return "SessionAuthCallbackM.HMAC";
        }


    }

    /**
     * Same handoff as JobHMAC, but signs dataIn with the private key of a KeyStore entry.
     */
    class JobECDSA implements IJob {
        public ReentrantLock lock = new ReentrantLock();
        public Condition condition = lock.newCondition();

        public AuthResult authResult = new AuthResult();

        public byte []  dataOut = null;
        public byte []  dataIn = null;

        public KeyStore.PrivateKeyEntry prvKey;

        public JobECDSA(KeyStore.PrivateKeyEntry p, byte [] dataIn)
        {
            this.prvKey = p;
            this.dataIn = dataIn;
        }

        public AuthResult getAuthResult()
        {
            return authResult;
        }

        public byte [] getDataOut()  throws Exception
        {
            this.Wait();
            return this.dataOut;
        }

        public boolean Run() throws Exception
        {
            L.i("JobECDSA::Run", "run ECDSA from fingerprint auth session");
            lock.lock();
            try {

                // NONEwithECDSA does no hashing, so dataIn is signed as given and is expected to
                // be a digest already.
                Signature s =  Signature.getInstance("NONEwithECDSA");
                PrivateKey pKey = prvKey.getPrivateKey();
                s.initSign(pKey);
                s.update(this.dataIn);
                this.dataOut = s.sign();
                this.authResult = new AuthResult(AuthResultCode.BIO_OK,null);

                return true;
            }
            catch(Exception ex) {
                this.authResult = new AuthResult(AuthResultCode.BIO_OPERR,ex);
                return true;
            }
            finally {
                condition.signal();
                lock.unlock();
            }
        }


        private void Wait() throws Exception
        {
            lock.lock();
            try {
                while (this.authResult.authResultCode == AuthResultCode.BIO_UNSET) {
                    condition.await();
                }

            }
            finally {
                lock.unlock();
            }
        }

        @Override
        public String toString()
        {
            return "SessionAuthCallbackM.ECDSA";
        }


    }
    /** fin action **/


    public void Exit() throws Exception
    {
        // Queues the stop job and waits for the state to leave BIO_READY. Example: the loop runs
        // JobExit, breaks and sets BIO_EXIT, so Exit returns normally; if the loop ended on an
        // exception the state is BIO_OPERR and Exit throws with that error's text.
        this.putJob(new JobExit());
        this.waitExit(); // attendre le resultat
        if (authResult.authResultCode != AuthResultCode.BIO_EXIT)
            throw new SystemKeysException(SystemKeysException.EM_ERR_BioAuthFailure,String.valueOf(authResult.authErr));

        return;
    }

    /**
     * Completes only while the job loop runs, between a successful authentication and Exit, since
     * nothing else takes jobs off the queue. A failed operation surfaces as EM_ERR_BioAuthFailure
     * carrying the exception text.
     */
    public byte[] HMAC(SecretKey keyHMAC, byte []dataIn) throws Exception
    {
        JobHMAC j = new JobHMAC(keyHMAC,dataIn);
        this.putJob(j);
        j.Wait();

        AuthResult ar = j.getAuthResult();
        if (ar.authResultCode != AuthResultCode.BIO_OK)
            throw new SystemKeysException(SystemKeysException.EM_ERR_BioAuthFailure,ar.authErr.toString());

        return j.dataOut;
    }
    /**
     * Same path as HMAC, through a JobECDSA.
     */
    public byte[] ECDSA(KeyStore.PrivateKeyEntry keyECDSA, byte []dataIn) throws Exception
    {
        JobECDSA j = new JobECDSA(keyECDSA,dataIn);
        this.putJob(j);
        j.Wait();

        AuthResult ar = j.getAuthResult();
        if (ar.authResultCode != AuthResultCode.BIO_OK)
            throw new SystemKeysException(SystemKeysException.EM_ERR_BioAuthFailure,ar.authErr.toString());

        return j.dataOut;
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        super.onAuthenticationError(errorCode, errString);

        // Both cancel codes count as a user cancel and report BIO_CANCEL rather than BIO_ERR.
        if ( (errorCode == FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED)
                ||
             (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED)
           ) {
            // l'utilisateur a clique sur cancel ou a presse retour arriere
            onAuthenticationCancel();
        }
        else {
            // Any other error ends the attempt with BIO_ERR carrying the platform code and text,
            // which releases waitReady.
            fingerprintSetState(AuthResultCode.BIO_ERR, new SystemKeysException(SystemKeysException.EM_KeySet, errorCode, errString.toString()));
            stopAuthenticate();
        }
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        super.onAuthenticationHelp(helpCode, helpString);
        // A help message is only a hint: the sensor reads on and waitReady keeps waiting.
        fingerprintSetState(AuthResultCode.BIO_HELP, new SystemKeysException(SystemKeysException.EM_KeySet,helpCode, helpString.toString()));
    }

    @Override
    public void onAuthenticationFailed() {
        super.onAuthenticationFailed();
        // A single rejected finger ends the attempt: waitReady returns and the caller sees
        // BIO_FAILED.
        fingerprintSetState(AuthResultCode.BIO_FAILED, null);
        stopAuthenticate();
    }

    /**
     * Acts as the job loop: this callback does not return until a JobExit runs or an exception
     * escapes, so all HMAC and ECDSA work runs on the thread that delivered it. BIO_READY is
     * published first, so waitReady returns and the caller can start queueing jobs.
     */
    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        L.d("SessionAuthCallbackM.onAuthenticationSucceeded", "IN");
        try {
            super.onAuthenticationSucceeded(result);

            fingerprintSetState(AuthResultCode.BIO_READY, null);

            // Dismisses the dialog on the handler thread; the MSG_DISMISS registered at dialog
            // start then quits that thread's looper, letting the join in stopAuthenticate return.
            handler.sendEmptyMessage(FingerPrintHandler.MSG_BIO_READY);

            do {
                IJob j = this.getJob();
                L.d("JOB LOOP",j.toString());
                if (j.Run() == false)
                    break;
            } while(true);
            this.fingerprintSetState(AuthResultCode.BIO_EXIT, null);
        }
        catch(Exception ex) {
            // An interrupted getJob or any other exception ends the loop here, with the exception
            // kept in a BIO_OPERR result.
            authResult = new AuthResult(AuthResultCode.BIO_OPERR, ex);
        }
        finally {
            L.d("SessionAuthCallbackM.onAuthenticationSucceeded", "OUT");
            // Runs after every outcome, so the dialog thread is joined before this callback
            // returns.
            stopAuthenticate();
        }
    }

    @Override
    public void onAuthenticationCancel() {
        // Reached from onAuthenticationError for both cancel codes.
        fingerprintSetState(AuthResultCode.BIO_CANCEL, null);
        stopAuthenticate();
    }

    /** méthode de la classe **/
    public void fingerprintSetState(AuthResultCode authResultCode,Exception authErr)
    {
        // Single point for state changes: it replaces authResult under lock and signals the shared
        // condition so waitReady, waitExit or a waiting getJob re-check.
        L.i("SessionAuthCallback::fingerprintSetState", "State:" + authResultCode, authErr);
        lock.lock();
        try {
            this.authResult = new AuthResult(authResultCode, authErr);
            condition.signal();
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Returns on any state other than BIO_UNSET and BIO_HELP. Callers must read getAuthResult to
     * tell BIO_READY from cancel, error or failure.
     */
    public void waitReady() throws Exception
    {
        L.d("SessionAuthCallback", "IN-waitReady");
        lock.lock();
        try {
            L.d("SessionAuthCallback", "IN-waitReady-while");
            while (this.authResult.authResultCode == AuthResultCode.BIO_UNSET
                    || this.authResult.authResultCode == AuthResultCode.BIO_HELP) {
                L.d("SessionAuthCallback", "IN-waitReady-await");
                condition.await();
            }
        }
        finally {
            lock.unlock();
            L.d("SessionAuthCallback", "OUT-waitReady");
        }
    }

    /**
     * Waits only while the state is BIO_READY. Any later state, such as BIO_EXIT after a clean
     * stop, BIO_OPERR, or a cancel or error, ends the wait, and Exit decides which one counts as
     * success.
     */
    public void waitExit() throws Exception
    {
        L.d("SessionAuthCallback", "IN-waitExit");
        lock.lock();
        try {
            L.d("SessionAuthCallback", "IN-waitExit-while");
            while (this.authResult.authResultCode == AuthResultCode.BIO_READY) {
                L.d("SessionAuthCallback", "IN-waitExit-await");
                condition.await();
            }
        }
        finally {
            lock.unlock();
            L.d("SessionAuthCallback","OUT-waitExit");
        }
    }

    /**
     * Called by the callbacks when an attempt ends. join blocks until the dialog thread's looper
     * quits; a failure while joining is only logged, and clearing the field makes a second call
     * skip the join.
     */
    public void stopAuthenticate()
    {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }

        if (handlerThread != null) {
            try {
                handlerThread.join();
            }
            catch(Exception ex) {
                L.e("stopAuthenticate",ex.toString(),ex);
            }

            handlerThread = null;
        }
    }

    /**
     * Returns the latest state object without locking; read it after waitReady or waitExit to see
     * which state released them.
     */
    public AuthResult getAuthResult()
    {
        return authResult;
    }


    /* gestion du thread Hander des messages */
    class FingerPrintDialogThread extends HandlerThread{
        SessionAuthCallbackM session;
        public FingerPrintDialogThread(SessionAuthCallbackM session,String name)
        {
            super(name);
            this.session = session;
        }

        /**
         * Runs the looper until the handler calls quitSafely, then ends the thread that
         * stopAuthenticate joins.
         */
        public void run() {
            super.run();
            return;
        }
    }


    /**
     * Runs on the dialog thread's looper. The three message codes start the dialog, quit the
     * thread after dismissal, and dismiss the dialog after success.
     */
    class FingerPrintHandler extends Handler {
        public final static int MSG_START_AUTH_DIALOG   = 1;
        public final static int MSG_DISMISS             = 2;
        public final static int MSG_BIO_READY           = 3;

        FingerprintDialogM fingerprintDialogM = null;

        SessionAuthCallbackM session;

        public FingerPrintHandler(SessionAuthCallbackM session, Looper looper)
        {
            super(looper);
            this.session = session;
        }

        @Override
        public void handleMessage(Message msg)
        {
            L.d("FingerPrintDialogThread.Handler:handleMessage", String.valueOf(msg.what));
            super.handleMessage(msg);
            switch(msg.what)
            {
                case MSG_START_AUTH_DIALOG:
                    L.d("FingerPrintDialogThread.Handler:handleMessage", "MSG_START_AUTH_DIALOG");
                    try {
                        if (context == null)
                            throw new SystemKeysException(SystemKeysException.EM_ERR_InvalidParameter,"context is null");

                        // The session is passed as the dialog's authentication callback, so
                        // fingerprint results reach the callbacks in this class.
                        this.fingerprintDialogM = new FingerprintDialogM.Builder(context)
                                .setTitle(session.m_title)
                                .setSubTitle(session.m_subTitle)
                                .setAuthCallback(session)
                                .setHandler(this)
                                .build();
                        fingerprintDialogM.show();
                        // Registers MSG_DISMISS as the dismissal message; handling it is what
                        // later ends this thread.
                        this.fingerprintDialogM.setDismissMessage(obtainMessage(FingerPrintHandler.MSG_DISMISS));
                    }
                    catch(Exception ex) {
                        L.e("SessionAuthCallbackM.FingerPrintDialogThread","try to show dialog",ex);
                        this.fingerprintDialogM = null;

                        // When the dialog can't be shown, the thread is quit here so it does not
                        // run on with no dialog, and a later join can return.
                        Looper looper = getLooper();
                        HandlerThread t = (HandlerThread) looper.getThread();
                        t.quitSafely();
                        handler.removeCallbacksAndMessages(null);
                    }
                    break;
                case MSG_DISMISS:
                    L.d("FingerPrintDialogThread.Handler:handleMessage", "MSG_DISMISS");
                    {
                        Looper looper = getLooper();
                        HandlerThread t = (HandlerThread) looper.getThread();
                        try {
                            // quitSafely lets messages already due finish and then ends the
                            // looper; removeCallbacksAndMessages drops any still pending.
                            t.quitSafely();
                            handler.removeCallbacksAndMessages(null);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case MSG_BIO_READY:
                    L.d("FingerPrintDialogThread.Handler:handleMessage", "MSG_BIO_READY");
                    // Dismissed on the thread that showed it; the reference is cleared because
                    // this dialog is not shown again.
                    fingerprintDialogM.dismiss();
                    fingerprintDialogM = null;
                    break;
            }
        }
    }
    /* fin des messages */
}
