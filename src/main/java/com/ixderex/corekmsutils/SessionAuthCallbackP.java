/*
 * Runs a biometric-gated signing session on BiometricPrompt: once the user authenticates,
 * HMAC-SHA256 and ECDSA operations queued by callers run one at a time inside
 * onAuthenticationSucceeded, until an exit job stops the loop. Callers run config, then
 * startAuthenticate, then waitReady, and check getAuthResult for BIO_READY. They then make HMAC or
 * ECDSA calls and finish with Exit. One lock and condition cover both the session state and the
 * job queue, while each job carries its own lock for its result. Every prompt callback arrives
 * through a one-thread executor, so the job loop occupies that thread.
 */
package com.ixderex.corekmsutils;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager.Authenticators;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.annotation.RequiresApi;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

@RequiresApi(api = Build.VERSION_CODES.P)
public class SessionAuthCallbackP extends BiometricPrompt.AuthenticationCallback implements ISessionAuthCallback{
    /**
     * Shared by fingerprintSetState, waitReady, waitExit, putJob and getJob; since one condition
     * serves both state and queue, each waiter re-checks its own predicate after waking.
     */
    private ReentrantLock   lock        = new ReentrantLock();
    private Condition       condition   = lock.newCondition();
    private Queue<IJob>     jobQueue    = new LinkedList<>();

    private AuthResult      authResult  = new AuthResult();

    private BiometricPrompt.Builder builder = null;
    private BiometricPrompt biometricPrompt = null;
    /**
     * Created in config and passed both to authenticate and to the negative button, so the prompt
     * callbacks and the Cancel click share its one thread.
     */
    private ThreadPoolExecutor threadPoolExecutor = null;
    private Context context;
    /**
     * Replaced by each startAuthenticate and cleared by stopAuthenticate, so a cancel reaches only
     * the current attempt.
     */
    private CancellationSignal cancellationSignal;

    public SessionAuthCallbackP(Context context)
    {
        // The context is used only by config, to create the prompt builder.
        this.context = context;
    }

    public void config(SystemKeys.Session session, String title, String subTitle, int authType)
    {
        // One core thread, one maximum and an unbounded queue, so callbacks run strictly in order.
        // While onAuthenticationSucceeded sits in the job loop, every other task for this
        // executor, the Cancel click included, waits until Exit ends the loop. An idle thread
        // ends, so a session leaves none behind.
        threadPoolExecutor = new ThreadPoolExecutor(1, 1, 1L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        builder = new BiometricPrompt.Builder(context);
        builder.setTitle(title);
        builder.setSubtitle(subTitle);

        // setAllowedAuthenticators exists only from API 30, so this guard keeps older devices from
        // reaching a missing method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            builder.setAllowedAuthenticators(authType);

        // Only BIOMETRIC_STRONG gets a negative button. build() throws when there is neither a negative
        // button nor device credential allowed. Before API 30, where authType is not applied, any
        // other value therefore fails at build().
        if (authType == Authenticators.BIOMETRIC_STRONG)
            builder.setNegativeButton("Cancel", threadPoolExecutor, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Runs on the executor thread and reports BIO_CANCEL, which releases
                    // waitReady.
                    onAuthenticationCancel();
                }
            });

        biometricPrompt = builder.build();
    }

    /**
     * config must run first, since biometricPrompt and the executor are created there. A fresh
     * CancellationSignal per call lets stopAuthenticate cancel this attempt, and the attempt starts
     * with no result and no job left from an earlier one.
     */
    public void startAuthenticate()
    {
        cancellationSignal = new CancellationSignal();
        fingerprintSetState(AuthResultCode.BIO_UNSET, null);
        jobQueue.clear();
        biometricPrompt.authenticate(cancellationSignal,threadPoolExecutor,this);
        return;
    }

    /** région job procedure **/
    private IJob getJob() throws Exception
    {
        // Called only by the job loop. It blocks while the queue is empty and re-polls after each
        // wake, because state changes signal the same condition.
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
        // Queues the job under lock and signals so a waiting getJob takes it; HMAC and ECDSA then
        // block on the job's own condition.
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
         * Returns false to stop the job loop, after which BIO_EXIT is recorded and waitExit
         * returns.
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

        public AuthResult getAuthResult() {
            return new AuthResult(AuthResultCode.BIO_OK,null);
        }
    }

    /**
     * Carries one HMAC request to the job loop. Its own lock and condition shadow the session's,
     * so the caller waits only for this job's outcome.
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
         * Sets authResult to BIO_OK or BIO_OPERR and signals in finally, so Wait returns for every
         * outcome; true keeps the loop running even after an error.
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
         * Blocks while the code is BIO_UNSET, so the caller stays here until the loop has run this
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
    }

    /**
     * Same handoff as JobHMAC, but signs with the private key of a KeyStore entry.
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

                // NONEwithECDSA does no hashing, so dataIn is signed as given and should already
                // be a digest.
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
    }
    /** fin action **/


    public void Exit() throws Exception
    {
        // Example: with the state at BIO_READY, JobExit stops the loop, the loop sets BIO_EXIT and
        // waitExit returns, so Exit returns normally. An exception in the loop leaves BIO_OPERR,
        // and Exit throws with that error's text.
        this.putJob(new JobExit());
        this.waitExit(); // attendre le resultat
        if (authResult.authResultCode != AuthResultCode.BIO_EXIT)
            throw new SystemKeysException(SystemKeysException.EM_ERR_BioAuthFailure,String.valueOf(authResult.authErr));

        return;
    }

    /**
     * Completes only while the job loop runs, between a successful authentication and Exit. An
     * operation error becomes EM_ERR_BioAuthFailure carrying the exception text.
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
        // Every error code, cancel codes included, is reported as BIO_ERR here; only the Cancel
        // button leads to BIO_CANCEL.
        fingerprintSetState(AuthResultCode.BIO_ERR, new SystemKeysException(SystemKeysException.EM_KeySet, errorCode, errString.toString()));
        stopAuthenticate();
        return;
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        super.onAuthenticationHelp(helpCode, helpString);
        // A help message is only a hint: the prompt goes on and waitReady keeps waiting.
        fingerprintSetState(AuthResultCode.BIO_HELP, new SystemKeysException(SystemKeysException.EM_KeySet,helpCode, helpString.toString()));
        return;
    }

    @Override
    public void onAuthenticationFailed() {
        super.onAuthenticationFailed();
        // A single rejected attempt ends the session with BIO_FAILED, which releases waitReady.
        fingerprintSetState(AuthResultCode.BIO_FAILED, null);
        stopAuthenticate();
        return;
    }

    /**
     * Becomes the job loop on the executor thread: BIO_READY releases waitReady, then jobs run in
     * queue order until JobExit returns false or an exception ends the loop with BIO_OPERR.
     * Because the executor has one thread, the Cancel click cannot run while this loop is active.
     */
    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        try {
            super.onAuthenticationSucceeded(result);

            fingerprintSetState(AuthResultCode.BIO_READY, null);

            do {
                IJob j = this.getJob();
                if (j.Run() == false)
                    break;
            } while(true);
            this.fingerprintSetState(AuthResultCode.BIO_EXIT, null);
        }
        catch(Exception ex) {
            authResult = new AuthResult(AuthResultCode.BIO_OPERR, ex);
        }
        finally {
            // Runs after every outcome, so this attempt's signal is cancelled and cleared before
            // the callback returns.
            stopAuthenticate();
        }
    }

    @Override
    public void onAuthenticationCancel() {
        fingerprintSetState(AuthResultCode.BIO_CANCEL, null);
        stopAuthenticate();
    }

    /** méthode de la classe **/
    public void fingerprintSetState(AuthResultCode authResultCode, Exception authErr)
    {
        // The path for state changes: it replaces authResult under lock and signals the shared
        // condition so that waiting threads re-check.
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


    public void stopAuthenticate()
    {
        // Cancels the current attempt once; clearing the field makes any later call a no-op until
        // startAuthenticate sets a new signal.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }

        return;
    }


    public void waitReady() throws Exception
    {
        L.d("SessionAuthCallback","IN-waitReady");
        lock.lock();
        try {
            L.d("SessionAuthCallback","IN-waitReady-while");
            // Returns on any state other than BIO_UNSET and BIO_HELP. Callers check getAuthResult
            // to tell success from error, failure or cancel.
            while (this.authResult.authResultCode == AuthResultCode.BIO_UNSET
                    || this.authResult.authResultCode == AuthResultCode.BIO_HELP) {
                L.d("SessionAuthCallback","IN-waitReady-await");
                condition.await();
            }
        }
        finally {
            lock.unlock();
            L.d("SessionAuthCallback", "OUT-waitReady");
        }
    }

    public void waitExit() throws Exception
    {
        L.d("SessionAuthCallback", "IN-waitExit");
        lock.lock();
        try {
            L.d("SessionAuthCallback", "IN-waitExit-while");
            // Waits only while the state is BIO_READY; BIO_EXIT, BIO_OPERR or any earlier end
            // state releases it, and Exit tells them apart.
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
     * Unlocked read of the latest state object, meant to be used after waitReady or waitExit.
     */
    public AuthResult getAuthResult()
    {
        return authResult;
    }
}
