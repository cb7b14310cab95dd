/*
 * Runs cloud video analysis jobs on AWS in three stages, each holding changeLock while it runs.
 * uploadVideos copies a job's clips to an S3 input prefix named after the job signature.
 * transcodeVideo has Elastic Transcoder join them into one MP4 and waits for the finishing
 * notification that arrives through SNS and SQS. performAnalysis hands the resulting S3 object to
 * a Rekognition or Vulcan processor. init and updateConfig, under lock, create or replace the
 * clients, topic, queue and pipeline through startClients and checkConfiguration. A
 * reconfiguration sets configChanging and shuts down every latch made by newCountDownLatch; the
 * stages report that flag to their caller, and the cleanup methods delete S3 objects whose job is
 * finished, unknown or, for cleanupAllJobs, any.
 */
package com.albenex.pss.manager.logic.computeranalysis.aws;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.logic.computeranalysis.ComputerAnalysisProcess;
import com.albenex.pss.manager.logic.computeranalysis.ComputerAnalysisSettings;
import com.albenex.pss.manager.logic.computeranalysis.sqs.JobStatusNotification;
import com.albenex.pss.manager.logic.computeranalysis.sqs.JobStatusNotificationHandler;
import com.albenex.pss.manager.logic.computeranalysis.sqs.SqsQueueNotificationWorker;
import com.albenex.pss.manager.logic.computeranalysis.vulcan.VulcanProcessor;
import com.albenex.pss.manager.logic.filestore.FileStoreTempAccess;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.model.ComputerAnalysisJob;
import com.albenex.pss.manager.model.ComputerAnalysisJobUploadFile;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.monitor.CompAnalysisStartupFailWarning;
import com.albenex.pss.manager.util.CountDownLatchWithShutdown;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.io.FileNotFoundException;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.async.AsyncRequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.elastictranscoder.ElasticTranscoderClient;
import software.amazon.awssdk.services.elastictranscoder.model.CreateJobOutput;
import software.amazon.awssdk.services.elastictranscoder.model.CreateJobRequest;
import software.amazon.awssdk.services.elastictranscoder.model.CreateJobResponse;
import software.amazon.awssdk.services.elastictranscoder.model.CreatePipelineRequest;
import software.amazon.awssdk.services.elastictranscoder.model.CreatePipelineResponse;
import software.amazon.awssdk.services.elastictranscoder.model.DeletePipelineRequest;
import software.amazon.awssdk.services.elastictranscoder.model.JobInput;
import software.amazon.awssdk.services.elastictranscoder.model.ListPipelinesResponse;
import software.amazon.awssdk.services.elastictranscoder.model.Notifications;
import software.amazon.awssdk.services.elastictranscoder.model.Pipeline;
import software.amazon.awssdk.services.elastictranscoder.model.TimeSpan;
import software.amazon.awssdk.services.rekognition.RekognitionClient;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsResponse;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;
import software.amazon.awssdk.services.s3.presigner.model.GetObjectPresignRequest;
import software.amazon.awssdk.services.sns.SnsClient;
import software.amazon.awssdk.services.sns.model.CreateTopicRequest;
import software.amazon.awssdk.services.sns.model.CreateTopicResponse;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.CreateQueueRequest;
import software.amazon.awssdk.services.sqs.model.CreateQueueResponse;
import software.amazon.awssdk.transfer.s3.S3TransferManager;
import software.amazon.awssdk.transfer.s3.model.Upload;
import software.amazon.awssdk.transfer.s3.model.UploadRequest;
import software.amazon.awssdk.transfer.s3.progress.TransferListener;

public class AWSAnalysisServiceManager 
{
    private static final Log         LOG                  = Log.makeLog();
    /**
     * At most two videos are uploaded at the same time, one per pool thread; further
     * S3VideoFileUploader tasks queue behind them.
     */
    private static final int         UPLOAD_THREADS       = 2;
    /**
     * Pool handed to the transfer manager in startClients for the parts of a multipart upload,
     * kept apart from the upload pool so parts never wait behind whole-file tasks.
     */
    private static final int         MULTIPART_THREADS    = 4;
    /**
     * Appended after the configured root path and followed by the job signature, giving keys such
     * as "root/vm_input/<signature>/clip.mp4".
     */
    private static final String      PREFIX_INPUT_PATH    = "vm_input/"; 
    /**
     * Shared by all jobs under the output root; getOutputFile adds "<signature>/transcoded.mp4"
     * below it.
     */
    private static final String      PREFIX_OUTPUT_PATH   = "vm_transcoded/"; 
    /**
     * Fixed names let checkConfiguration ask for the same topic, queue and pipeline on every start
     * instead of building new ones each time.
     */
    private static final String      SNS_TOPIC_NAME       = "vm-analysis-topic";
    private static final String      SQS_QUEUE_NAME       = "vm-analysis-queue";
    private static final String      TRANSCODER_PIPELINE_NAME = "vm-analysis-pipeline";
    /**
     * Filled with the job signature only, so every job has exactly one transcoded file, found
     * again by doesS3ObjectExist to skip repeated work.
     */
    private static final String      TRANSCODE_FORMAT     = "%s/transcoded.mp4";

    private final Logic                                    logic;
    private final AWSServiceFactory                        awsServiceFactory;
    private ExecutorService                                uploadExecutor              = Executors.newFixedThreadPool(UPLOAD_THREADS);
    private ExecutorService                                multipartTransferExecutor   = Executors.newFixedThreadPool(MULTIPART_THREADS);
    /**
     * One daemon thread named aws-conf-upd runs every updateConfig task, so reconfigurations run
     * one at a time in the order they were submitted and do not keep the JVM alive.
     */
    private ExecutorService                                configUpdateExecutor        = Executors.newSingleThreadScheduledExecutor(t -> {Thread th = new Thread(t, "aws-conf-upd"); th.setDaemon(true); return th;});
    /**
     * Replaced by checkConfiguration on each client start; transcodeVideo adds a handler to it for
     * the duration of one transcoder job.
     */
    private SqsQueueNotificationWorker                     sqsQueueNotificationWorker;
    /**
     * May be null until the first updateConfig; it is replaced only inside updateConfig while both
     * lock and changeLock are held.
     */
    private ComputerAnalysisSettings                       config;
	/**
	 * The six clients are set by startClients and set back to null by stopClients, so null means
	 * the service is disabled or stopped.
	 */
	private S3AsyncClient                                  s3Client;
    private SnsClient                                      snsClient;
    private SqsClient                                      sqsClient;
    private ElasticTranscoderClient                        transcoderClient;
    private RekognitionClient                              rekognitionClient;
    private S3TransferManager                              transferManager;
    /**
     * Set by checkConfiguration; topicArn is also the notification target of the pipeline and is
     * passed to the person tracking processor.
     */
    private String                                         topicArn;
    private String                                         queueUrl;
    private String                                         pipelineId;
    /**
     * Guards config, initialised and the start and stop of clients; checkConfiguration takes it
     * again while startClients already holds it, which works because Java monitors are reentrant.
     */
    private final Object                                   lock                        = new Object();
    /**
     * Held by each stage for its whole run and by updateConfig while it swaps configuration, so a
     * swap waits until the running stage has left.
     */
    private final Object                                   changeLock                 = new Object();
    /**
     * Set only once, by the first init call that finds the feature licensed and a config present.
     */
    private boolean                                        initialised;
    /**
     * Volatile because upload tasks and the stages read it without holding lock.
     */
    private volatile boolean                               configChanging;
    /**
     * Only the key set is used; keySet("") makes add() store the key with "" as its value, giving
     * a thread safe set of the latches currently being waited on.
     */
    private ConcurrentHashMap<CountDownLatchWithShutdown, String> latchesMap            = new ConcurrentHashMap();
    private Set<CountDownLatchWithShutdown>                latches                     = latchesMap.keySet("");


    /**
     * Starts nothing; clients are created only when init or updateConfig runs, and config may be
     * null here.
     */
    public AWSAnalysisServiceManager(Logic logic, ComputerAnalysisSettings config, AWSServiceFactory awsServiceFactory)
    {
    	this.logic = logic;
        this.config = config;
        this.awsServiceFactory = awsServiceFactory;
    }


    /**
     * Returns at once with a Future for the queued work. A null current config is simply replaced,
     * an equal one changes nothing, and a differing one goes through the full stop, purge and
     * restart sequence.
     */
    public Future<?> updateConfig(ComputerAnalysisSettings newConfig)
    {    
        return configUpdateExecutor.submit(() ->
        {
            synchronized(lock)
            {
                if(config == null)
                {
                    config = newConfig; 
                }
                else if(!config.equals(newConfig))
                {
                    // shutdown any waiting threads
                    configChanging = true;
                    // Latches are shut down before changeLock is requested, so a stage blocked
                    // waiting for uploads or a transcoder notification stops waiting and releases
                    // changeLock; otherwise this thread could block until the remote work ended.
                    latches.forEach(CountDownLatchWithShutdown::shutdown);

                    synchronized(changeLock)
                    {
                    	// The test compares the old config, still current here, with the new one,
                    	// so purging uses the old clients, buckets and paths, which are the ones
                    	// that hold the data.
                    	if(config.regionBucketOrPathChanged(newConfig) || !newConfig.enabled)
                    	{
                    		LOG.info("Purging ALL remote data before reconfiguring.");
                    		// Goes through init, which takes lock again on this same thread; if
                    		// the old config was disabled there are no clients and nothing is
                    		// deleted.
                    		cleanupAllJobs();
                    	}
                        // Cleared while changeLock is still held, so any stage that gets the lock
                        // afterwards sees false and runs normally under the new config.
                        configChanging = false;
                        // The old clients must be closed before config is replaced, because
                        // startClients reads the credentials and region from config.
                        stopClients();
                        config = newConfig;                    
                        try(PssHibernateThreadContext ctxt = logic.getContext())
                        {
                            // Job records are reset and committed before the new clients start, in
                            // their own database context that is closed when the block ends.
                            ctxt.db.computerAnalysis.resetJobs();
                            ctxt.commit();
                        }                   
                        // A disabled config leaves every client null, which deleteResourcesFromS3
                        // treats as nothing to delete.
                        if(config.enabled)
                        {
                            startClients();                        
                        }
                    }                    
                }
            }
        }); 
    }


    /**
     * Returns false until one call finds the assisted redaction feature licensed and a config
     * present; later calls skip that block. Example: called once with config null returns false,
     * and called again after updateConfig has set config, it starts the clients and returns
     * config.enabled.
     */
    public boolean init()
    {
        synchronized(lock)
        {
            // Setting initialised before startClients means a failed start is not retried here;
            // startClients reports the failure as a monitor warning instead.
            if(PssOptionalFeature.hasAssistedRedaction() && config != null && !initialised)
            {
                initialised = true;
                if(config.enabled)
                {
                    startClients();
                }
            }
            if(!initialised)
            {
                return false;
            }
        }
        // Read after lock is released, so the answer reflects whatever config holds at that
        // moment.
        return config != null && config.enabled;
    }


    /**
     * Releases waiting latches, closes clients and stops all three pools; shutdownNow interrupts
     * running tasks, and nothing here recreates the pools afterwards.
     */
    public void shutdown()
    {
        synchronized(lock)
        {
            latches.forEach(CountDownLatchWithShutdown::shutdown);
            stopClients();
            configUpdateExecutor.shutdownNow();
            uploadExecutor.shutdownNow();
            multipartTransferExecutor.shutdownNow();
        }
    }


    /**
     * Called with lock held, from init or updateConfig. Any error from a factory call or from
     * checkConfiguration is caught and shown as a monitor warning, and clients created before the
     * error stay assigned until the next stopClients.
     */
    private void startClients()
    {
        // Clearing first means a successful start leaves no startup warning from an earlier failed
        // attempt.
        logic.getAppMonitor().clearWarning(new CompAnalysisStartupFailWarning(null, null));
        try
        {
            s3Client            = awsServiceFactory.s3Client(config.apiKey, config.apiSecret, config.region);
            // The transfer manager wraps the S3 client created just before it and runs multipart
            // work on multipartTransferExecutor.
            transferManager     = awsServiceFactory.transferManager(s3Client, multipartTransferExecutor);
            snsClient           = awsServiceFactory.snsClient(config.apiKey, config.apiSecret, config.region);
            sqsClient           = awsServiceFactory.sqsClient(config.apiKey, config.apiSecret, config.region);
            transcoderClient    = awsServiceFactory.transcoderClient(config.apiKey, config.apiSecret, config.region);
            rekognitionClient   = awsServiceFactory.rekognitionClient(config.apiKey, config.apiSecret, config.region);
            // Any failure creating the topic, queue, pipeline or worker also ends in the warning
            // below.
            checkConfiguration();
        }
        catch(Throwable t)
        {
            LOG.error(t, "Error Starting AWS Clients for ComputerAnalysis");
            logic.getAppMonitor().addWarning(new CompAnalysisStartupFailWarning(UiBundle.Key.CompAnalysisStartupFailWarningAWSTitle, UiBundle.Key.CompAnalysisStartupFailWarningAWSDescription));
        }
    }


    private void stopClients()
    {
        // The worker was built on sqsClient, so it is stopped before that client is closed.
        if(sqsQueueNotificationWorker != null)
        {
            sqsQueueNotificationWorker.shutdown();
        }
        if(snsClient != null)
        {
            snsClient.close();
        }
        if(sqsClient != null)
        {
            sqsClient.close();
        }
        if(transcoderClient != null)
        {
            transcoderClient.close();
        }
        if(rekognitionClient != null)
        {
            rekognitionClient.close();
        }
        if(transferManager != null)  
        {
            transferManager.close();
        }
        // Every field is nulled whether or not it was open, so the null checks here and in
        // deleteResourcesFromS3 stay correct after a stop.
        snsClient           = null;
        sqsClient           = null;
        transcoderClient    = null;
        rekognitionClient   = null;
        transferManager     = null;
        s3Client            = null;
    }


    /**
     * Needs the SNS, SQS and transcoder clients to be set; it is run from startClients, which
     * holds lock, and then from here it takes lock again.
     */
    public void checkConfiguration()
    {            	
        synchronized(lock)
        {
            // create topic
            CreateTopicResponse topicResult = snsClient.createTopic(CreateTopicRequest.builder().name(SNS_TOPIC_NAME).build());
            // The topic ARN is needed by the pipeline notifications, by the queue subscription and
            // by the person tracking processor.
            topicArn = topicResult.topicArn();
    
            // create queue
            CreateQueueResponse queueResult = sqsClient.createQueue(CreateQueueRequest.builder().queueName(SQS_QUEUE_NAME).build());
            queueUrl = queueResult.queueUrl();
            // Hands topic and queue to the factory to subscribe the queue, so topic messages reach
            // the queue that the notification worker reads.
            awsServiceFactory.subscribeQueue(snsClient, sqsClient, topicArn, queueUrl);
    
            // find or create pipeline
            pipelineId = null;
            // All four notification kinds point at the same topic, so the transcodeVideo handler
            // gets progress, warning, error and completion for its job through one queue.
            CreatePipelineRequest.Builder pipelineRequestBuilder = CreatePipelineRequest.builder()
                                                    .name(TRANSCODER_PIPELINE_NAME)
                                                    .inputBucket(config.inputParams.bucketName)
                                                    .role(config.transcoderRoleArn)
                                                    .notifications(Notifications.builder()
                                                            .completed(topicArn)
                                                            .error(topicArn)
                                                            .progressing(topicArn)
                                                            .warning(topicArn)
                                                            .build());

            // The pipeline takes the output bucket from outputParams only when sharesInOutParams
            // is not set and outputParams exists. Otherwise input and output use the same bucket.
            if(!config.sharesInOutParams && config.outputParams != null)
            {
                pipelineRequestBuilder.outputBucket(config.outputParams.bucketName);
            }
            else
            {
                pipelineRequestBuilder.outputBucket(config.inputParams.bucketName);
            }   

            CreatePipelineRequest pipelineRequest = pipelineRequestBuilder.build();

            // A pipeline is reused only if its name, buckets, role and notifications all match the
            // request built above; any other pipeline with this name is deleted.
            ListPipelinesResponse listPipelinesResult = transcoderClient.listPipelines();
            for(Pipeline pipeline : listPipelinesResult.pipelines())
            {
                // Pipelines with other names are left untouched.
                if(StringUtil.areEqual(TRANSCODER_PIPELINE_NAME, pipeline.name()))
                {
                    // The pipelineId == null test keeps the first match only; e.g. two identical
                    // pipelines and one using an old bucket leave the first kept and the other two
                    // deleted.
                    if(pipelineId == null && 
                        StringUtil.areEqual(pipeline.inputBucket(), pipelineRequest.inputBucket()) &&
                        StringUtil.areEqual(pipeline.outputBucket(), pipelineRequest.outputBucket()) &&
                        StringUtil.areEqual(pipeline.role(), pipelineRequest.role()) &&
                        ObjectUtil.areEqual(pipeline.notifications(), pipelineRequest.notifications()))
                    {
                        // found-reuse
                        LOG.info("Found suitable pipeline: %s", pipeline);
                        pipelineId = pipeline.id();
                    }
                    else
                    {
                        // delete differing pipelines with this name
                        LOG.info("Deleting redundant pipeline %s", pipeline);
    
                        // A failed delete is logged and the loop goes on, so one stuck pipeline
                        // does not stop setup.
                        try
                        {
                            DeletePipelineRequest deletePipelineRequest = DeletePipelineRequest.builder().id(pipeline.id()).build();
                            transcoderClient.deletePipeline(deletePipelineRequest);
                        }
                        catch(Throwable t)
                        {
                            LOG.error("Error deleting pipeline %s", pipeline, t);
                        }
                    }               
                }   
            }
    
            // No matching pipeline was found, so one is created from the same request used for the
            // comparison.
            if(pipelineId == null)
            {
                CreatePipelineResponse result = transcoderClient.createPipeline(pipelineRequest);
                pipelineId = result.pipeline().id();
            }

            // create notification worker
            if(sqsQueueNotificationWorker != null)
            {
                sqsQueueNotificationWorker.shutdown();
            }
            sqsQueueNotificationWorker = awsServiceFactory.sqsQueueNotificationWorker(sqsClient, queueUrl);
        }
    }

    
    /**
     * Example: root "cases" becomes "cases/vm_input/<signature>/"; a null root gives
     * "vm_input/<signature>/"; a null job gives the prefix above all jobs, used by cleanupJobs.
     */
    private String getInputPath(ComputerAnalysisJob job)
    {
        String root = config.inputParams.path;
        if(root != null && !root.endsWith("/"))
        {
            root += "/";
        }
        return (root != null ? root : "") + PREFIX_INPUT_PATH + (job != null ? job.getSignature() + "/" : "");
    }


    /**
     * Uses the input path when input and output share settings. Example: root "out/" stays as is
     * and gives "out/vm_transcoded/"; a null root gives "vm_transcoded/".
     */
    private String getOutputPath()
    {
        String root = config.sharesInOutParams ? config.inputParams.path : config.outputParams.path;
        if(root != null && !root.endsWith("/"))
        {
            root += "/";
        }
        return (root != null ? root : "") + PREFIX_OUTPUT_PATH;
    }


    /**
     * The presigner is given the region and the configured key and secret, so it signs with the
     * configured credentials. The link is valid for 60 minutes. Any failure is logged and
     * null is returned.
     */
    public String getShareUrl(String analysisBucket, String videoForAnalysis) 
    {
        // The presigner is closed by try-with-resources, so each call builds a new one.
        try (S3Presigner presigner = S3Presigner.builder().region(Region.of(config.region))
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(config.apiKey, config.apiSecret))).build()) 
        {

            GetObjectRequest request = GetObjectRequest.builder().bucket(analysisBucket).key(videoForAnalysis).build();
            GetObjectPresignRequest presignRequest = GetObjectPresignRequest.builder().signatureDuration(Duration.ofMinutes(60)).getObjectRequest(request).build();
            URL url = presigner.presignGetObject(presignRequest).url();
            return url.toString();
        }
        catch(Throwable e)
        {
            LOG.error(e, "Error sending presign request for " + videoForAnalysis);
        }
        return null;
    }


    /**
     * Holds changeLock for the whole upload, so updateConfig cannot swap clients until this
     * returns. Only QUEUED or UPLOADING jobs are worked on; others return the flag at once.
     * Returns true when the stage stopped because the configuration was changing.
     */
    public boolean uploadVideos(ComputerAnalysisProcess process)
    {
        synchronized(changeLock)
        {            
            // videos are uploaded to subdirectories
            // with the analysis signature UUID as a name
            ComputerAnalysisJob job = process.getJob();
            // Progress is reset at the start of each stage, so percentages reported below begin
            // again from zero.
            job.getProgress().init();
            
            if(job.getState() == ComputerAnalysisJob.AnalysisState.QUEUED || job.getState() == ComputerAnalysisJob.AnalysisState.UPLOADING)
            {
                LOG.info("Upload Videos");            
            
                List<ComputerAnalysisJobUploadFile> videos = new LinkedList();
                String inputPath = getInputPath(job);
                String outputFile = getOutputFile(job);
                
                // If the final transcoded file already exists, the job goes straight to READY;
                // transcodeVideo then does nothing, since it only acts on UPLOADED or TRANSCODING
                // jobs.
                if(doesS3ObjectExist(outputFile))
                {
                    // already transcoded to this file name 
                    LOG.info("Skipping upload, because transcoded file already exists : " + outputFile);
                    process.updateJobState(ComputerAnalysisJob.AnalysisState.READY);
                    return configChanging;
                }

                // exclude existing files with same names
                ListObjectsResponse objects = s3Client.listObjects(
                        ListObjectsRequest.builder()
                        .bucket(config.inputParams.bucketName)
                        .prefix(inputPath).build()).join();
                // Keys under this job's input prefix. Example: files a.mp4 and b.mp4 with
                // ".../<signature>/a.mp4" already present means only b.mp4 is uploaded, and a.mp4
                // is marked UPLOADED without a transfer.
                Set<String> uploadedFiles = (Set) objects.contents().stream().map(S3Object::key).collect(Collectors.toSet());
    
                for(ComputerAnalysisJobUploadFile uploadFile : job.getUploadFiles())
                {
                    String filePath = inputPath + uploadFile.getFile().getName();
                    if(!uploadedFiles.contains(filePath))
                    {
                        videos.add(uploadFile);
                    }
                    else 
                    {
                        uploadFile.setState(ComputerAnalysisJobUploadFile.UploadState.UPLOADED);
                    }
                }      
                
                // Checked after the listing and before any upload starts, so a change in progress
                // costs no transfer.
                if(configChanging)
                {
                    return true;
                }
                
                // Every file was already present, so the job moves to UPLOADED without creating a
                // latch.
                if(videos.isEmpty())
                {
                    // didn't need to upload anything, skip state
                    process.updateJobState(ComputerAnalysisJob.AnalysisState.UPLOADED);
                }
                else 
                {
                    process.updateJobState(ComputerAnalysisJob.AnalysisState.UPLOADING);

                    List<Upload>            uploads         = Collections.synchronizedList(new LinkedList());
                    // One count per queued video; each task counts down in its finally block
                    // whatever happens, so await returns only after every task has ended,
                    // including those that returned early.
                    CountDownLatchWithShutdown latch                = newCountDownLatch(videos.size());
    
                    // enqueue uploads
                    videos.forEach(video ->
                    {
                        uploadExecutor.execute(new S3VideoFileUploader()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // A task that starts after a configuration change returns
                                    // without uploading; the waiting thread then sees
                                    // configChanging and returns true before the success check.
                                    if(configChanging)
                                    {
                                        return;
                                    }
                                    
                                    // Multi-file entries are not uploaded here and their state is
                                    // not set to UPLOADED by this task, so the later check only
                                    // passes if the listing already marked them.
                                    if(video.getFile().isMultiFile())
                                    {
                                        return;
                                    }
                                    
                                    // The file store lock and temporary access are held until the
                                    // upload has joined, so the local file stays readable while
                                    // the transfer manager reads it.
                                    try(LockedFileStoreFile file = logic.getLockedFileStoreFile(video.getFile());
                                        FileStoreTempAccess tmpFile = file.getTempAccessTakingLock())
                                    {                        
                                        video.setState(ComputerAnalysisJobUploadFile.UploadState.UPLOADING);
                                        String filePath = inputPath + video.getFile().getName();
                                        
                                        PutObjectRequest request = PutObjectRequest.builder()
                                                .bucket(config.inputParams.bucketName)
                                                .key(filePath)
                                                .build();
                    
                                        UploadRequest uploadRequest = UploadRequest.builder()
                                                .putObjectRequest(request)
                                                .requestBody(AsyncRequestBody.fromFile(tmpFile.getLocalFile()))
                                                .addTransferListener(new TransferListener()
                                                        {
                                                            @Override public void transferInitiated(TransferListener.Context.TransferInitiated context) {}
                                                            // Progress comes from this one file's ratio, e.g.
                                                            // 0.37 becomes 37; with two uploads running at once,
                                                            // the status shows whichever file reported last.
                                                            @Override public void bytesTransferred(TransferListener.Context.BytesTransferred context)
                                                            {
                                                                OptionalDouble od = context.progressSnapshot().ratioTransferred();
                                                                ComputerAnalysisProcess outerProcess = process; // for lambda
                                                                od.ifPresent(ratio -> outerProcess.updateStatus("Uploading", (int)(ratio * 100)));
                                                            }
                                                            @Override public void transferComplete(TransferListener.Context.TransferComplete context) {}
                                                            @Override public void transferFailed(TransferListener.Context.TransferFailed context) {}
                                                        })
                                                .build();
    
                                        // Recorded in uploads so the abort path can cancel it;
                                        // join blocks this pool thread until the transfer ends or
                                        // fails.
                                        upload = transferManager.upload(uploadRequest);
                                        uploads.add(upload);
                                        upload.completionFuture().join();
                                        video.setState(ComputerAnalysisJobUploadFile.UploadState.UPLOADED);
                                    }
                                    catch(Exception e)
                                    {
                                        // The job keeps only the latest failure message when
                                        // several files fail.
                                        job.setErrorMessage(e.getMessage());
                                        video.setState(ComputerAnalysisJobUploadFile.UploadState.FAILED);
                                    }
                                }
                                finally
                                {
                                    // The upload leaves the abort list and the latch counts down
                                    // even when the task returned early or threw.
                                    uploads.remove(upload);
                                    latch.countDown();
                                }
                            }
                        });
                    });
    
                    try
                    {
                        // wait for uploads to complete
                        latch.await();
    
                        if(configChanging)
                        {
                            return true;
                        }
                        
                        boolean success = true;
                        // Every upload file of the job is checked, including those marked UPLOADED
                        // from the listing; one file in any other state fails the job.
                        for(ComputerAnalysisJobUploadFile video : job.getUploadFiles())
                        {
                            if(video.getState() != ComputerAnalysisJobUploadFile.UploadState.UPLOADED)
                            {
                                success = false;
                                break;
                            }
                        }
    
                        if(success)
                        {
                            LOG.info("Uploaded Videos");
                            process.updateJobState(ComputerAnalysisJob.AnalysisState.UPLOADED);
                        }
                        else
                        {
                            LOG.info("Failed Uploading Videos : " + job.getErrorMessage());
                            process.fail(null, "Failed to upload videos");
                        }
                    }
                    catch(InterruptedException e)
                    {
                        // A shut down latch or a cancelled process means an abort, not an error:
                        // the job is not failed, and the uploads still running are cancelled one
                        // by one.
                        if(!latch.hasShutdown() && !process.isCancelled())
                        {
                           LOG.error(e, "Failed Uploading Videos");
                           job.setErrorMessage(e.getMessage());                   
                           process.fail(e, "Error uploading videos");
                        }
                        else
                        {
                            // aborted
                            while(!uploads.isEmpty())
                            {
                                try
                                {
                                    LOG.info("Aborting upload.");
                                    Upload upload = uploads.remove(0);
                                    // Cancelling the completion future stops waiting on that
                                    // transfer; errors from cancelling are ignored so the
                                    // remaining uploads are still reached.
                                    upload.completionFuture().cancel(true);
                                }
                                catch(Throwable e2)
                                {
                                    
                                }
                            }
                        }
                        // Restores the interrupt flag so the caller can still see that this thread
                        // was interrupted.
                        Thread.currentThread().interrupt();
                    }
                    finally
                    {
                        // The latch is removed in every case, so later reconfigurations do not
                        // shut down latches that are no longer in use.
                        latches.remove(latch);
                    }
                }
            }
            return configChanging;
        }
    }
    
    
    /**
     * Always checks the output bucket, which is where transcoded files are written.
     */
    private boolean doesS3ObjectExist(String key)
    {
        return doesS3ObjectExist(config.getOutputBucket(), key);
    }


    /**
     * The async head request is joined. A missing key arrives as a CompletionException caused by
     * NoSuchKeyException and gives false; any other failure, such as a denied request, is thrown
     * to the caller.
     */
    private boolean doesS3ObjectExist(String bucket, String key)
    {
        try
        {
            s3Client.headObject(HeadObjectRequest.builder()
                    .bucket(bucket)
                    .key(key).build()).join();
            return true;
        }
        catch(CompletionException e)
        {
            if(e.getCause() instanceof NoSuchKeyException)
            {
                return false;
            }
            throw e;
        }
    }


    /**
     * Holds changeLock throughout. Only UPLOADED or TRANSCODING jobs are worked on; a job that
     * needs no transcoding goes straight to READY. Returns true when the stage stopped because the
     * configuration was changing.
     */
    public boolean transcodeVideo(ComputerAnalysisProcess process)
    {
        synchronized(changeLock)
        {        
            ComputerAnalysisJob job = process.getJob();
            job.getProgress().init();
            
            if(job.getState() != ComputerAnalysisJob.AnalysisState.UPLOADED && job.getState() != ComputerAnalysisJob.AnalysisState.TRANSCODING)
            {
                return configChanging;
            }
            
            if(job.getRequiresTranscoding())
            {
                LOG.info("Transcode Videos");   
                process.updateStatus("Transcoding", 0);
    
                String inputPath = getInputPath(job);
                String outputFile = getOutputFile(job);
                
                // A transcoded file that already exists is reused instead of submitting a new
                // transcoder job.
                if(doesS3ObjectExist(outputFile))
                {
                    // already transcoded to this file name 
                    LOG.info("Skipping transcode, because transcoded file already exists : " + outputFile);
                    process.updateJobState(ComputerAnalysisJob.AnalysisState.READY);
                    return configChanging;
                }
    
                TimeSpan.Builder startTimeSpanBuilder = TimeSpan.builder();
                TimeSpan.Builder endTimeSpanBuilder   = TimeSpan.builder();
                // The builders are filled in place; values stay null when no trimming is needed,
                // which the loop below tests for.
                determineTimeSpans(job, startTimeSpanBuilder, endTimeSpanBuilder);
                TimeSpan startTimeSpan = startTimeSpanBuilder.build();
                TimeSpan endTimeSpan   = endTimeSpanBuilder.build();
    
                List<JobInput> inputs = new LinkedList();
                List<CreateJobOutput> outputs = new LinkedList();

                int i = 0;
                for(VideoFile videoFile : job.getVideoFiles())
                {
                    JobInput.Builder input = JobInput.builder().key(inputPath + videoFile.getName());
                    // Only the first input gets the start trim, and only when a start time was
                    // set.
                    if(i == 0 && startTimeSpan.startTime() != null)
                    {
                        input.timeSpan(startTimeSpan);
                    }
                    // Only the last input gets the end span. With a single clip this replaces the
                    // start span, which is why determineTimeSpans copies the start time into the
                    // end span. Example: a clip starting 10:00:00 and a job from 10:00:12.5 to
                    // 10:01:30 give start "12.500" and duration "77.500" on that one input.
                    if(i == job.getVideoFiles().size()-1 && endTimeSpan.duration() != null)
                    {
                        input.timeSpan(endTimeSpan);
                    }
                    inputs.add(input.build());
                    i++;
                }

                // Checked before the transcoder job is created, so no remote job is started under
                // a configuration that is being replaced.
                if(configChanging)
                {
                    return true;
                }
    
                // One MP4 output whose preset is chosen from the tallest video in the job.
                CreateJobOutput output = CreateJobOutput.builder().key(outputFile).presetId(getBestProfileForJob(job).getProfileId()).build();
                outputs.add(output);
                
                CreateJobRequest jobRequest = CreateJobRequest.builder().pipelineId(pipelineId).inputs(inputs).outputs(outputs).build();
                CreateJobResponse createJobResult = transcoderClient.createJob(jobRequest);
                String jobId = createJobResult.job().id();
    
                CountDownLatchWithShutdown latch = newCountDownLatch(1);
                // The worker is shared, so the handler ignores notifications for other transcoder
                // jobs. ERROR fails the process and COMPLETED moves the job to READY; the latch
                // counts down only on states that report themselves terminal.
                JobStatusNotificationHandler handler = notification ->
                {
                    if(notification.getJobId().equals(jobId))
                    {
                        JobStatusNotification.JobState state = notification.getState();
                        switch(state)
                        {
                            case PROGRESSING:
                                LOG.info("Transcode progress: %s", notification.toString());
                                break;
                            case WARNING:
                                LOG.info("Transcode Warning: %s", job.getErrorMessage());
                                break;
                            case ERROR:
                                LOG.info("Failed Transcoding Videos : " + job.getErrorMessage());
                                process.fail(null, "Failed Transcoding Videos");
                                break;
                            case COMPLETED:
                                LOG.info("Transcoded Videos to " + outputFile);
                                process.updateJobState(ComputerAnalysisJob.AnalysisState.READY);
                                break;
                        }
                        if(state.isTerminalState())
                        {
                            latch.countDown();
                        }
                    }
                };
    
                // The handler is registered before the job state moves to TRANSCODING and the wait
                // begins, and it is removed once the wait ends for any reason.
                sqsQueueNotificationWorker.addHandler(handler);
                process.updateJobState(ComputerAnalysisJob.AnalysisState.TRANSCODING);
                waitForCompletion(process, job, latch);
                sqsQueueNotificationWorker.removeHandler(handler);
            }
            else 
            {
                LOG.info("Transcoding skipped");
                process.updateJobState(ComputerAnalysisJob.AnalysisState.READY);
            }
            return configChanging;
        }
    }


    /**
     * Blocks until the notification handler counts down. An interrupt that is not a latch shutdown
     * or a cancellation marks the job FAILED directly; in every case the interrupt flag is
     * restored and the latch is unregistered.
     */
    protected void waitForCompletion(ComputerAnalysisProcess process, ComputerAnalysisJob job, CountDownLatchWithShutdown latch)
    {
        try
        {
            latch.await();
        }
        catch(InterruptedException e)
        {
            if(!latch.hasShutdown() && !process.isCancelled())
            {
               job.setErrorMessage(e.getMessage());
               process.updateJobState(ComputerAnalysisJob.AnalysisState.FAILED);
            }
            Thread.currentThread().interrupt();
        }
        finally
        {
            latches.remove(latch);
        }
    }


    /**
     * Starts at GENERIC_480 and moves up to the profile of any taller video. A frame height the
     * profile table rejects switches to MAX_PROFILE, and reaching MAX_PROFILE ends the loop
     * because nothing can be higher.
     */
    private AWSTranscoderProfile getBestProfileForJob(ComputerAnalysisJob job)
    {
        // need get best profile from all files
        AWSTranscoderProfile profile = AWSTranscoderProfile.GENERIC_480;
 
        for(VideoFile videoFile : job.getVideoFiles())
        {
            try
            {
                // Example: videos whose profiles have heights 480 and 720 end with the 720
                // profile, whatever their order in the job.
                AWSTranscoderProfile p = AWSTranscoderProfile.profileForHeight(videoFile.getFrameHeight());
                if(p.getHeight() > profile.getHeight())
                {
                    profile = p;
                }
            }
            catch(IllegalArgumentException e)
            {
                LOG.error(e, "Problem getting profile.");
                profile = AWSTranscoderProfile.MAX_PROFILE;
            }

            if(profile == AWSTranscoderProfile.MAX_PROFILE)
            {
                break;
            }
        }

        return profile;
    }



    /**
     * Requires at least one video file. Offsets are in milliseconds and are formatted as seconds
     * with three decimals; Locale.US keeps the decimal point a dot. For example, a job starting
     * 12500 ms after the first clip starts gives start time "12.500". A job ending 90250 ms after
     * the last clip starts gives duration "90.250"; a single clip trimmed at both ends measures
     * the duration from the job start instead. Zero or negative offsets set nothing, so no
     * trim is applied.
     */
    private void determineTimeSpans(ComputerAnalysisJob job, TimeSpan.Builder startTimeSpan, TimeSpan.Builder endTimeSpan)
    {
        // need to use clip start time to crop start
        String clipStart = null;
        // Throws on a job with no video files.
        VideoFile first = job.getVideoFiles().get(0);
        // time from the clip starting to when the analysis should start
        long clipOffset = job.getStartTimeStamp().getTime() - first.getStartTimeStamp().getTime();
        if(clipOffset > 0)
        {
            clipStart = String.format(Locale.US, "%.3f", (clipOffset / 1000.0));
        }
        // need to use total clip duration to crop end
        String clipDuration = null;
        VideoFile last = job.getVideoFiles().get(job.getVideoFiles().size()-1);
        // Measured from the start of the last clip, so for several clips it is how much of the
        // last clip to keep.
        clipOffset = job.getEndTimeStamp().getTime() - last.getStartTimeStamp().getTime();
        if(clipOffset > 0)
        {
            clipDuration = String.format(Locale.US, "%.3f", (clipOffset / 1000.0));
        }

        // need to adjust startTimeSpan if first clip needs cropping from start
        if(clipStart != null)
        {
            startTimeSpan.startTime(clipStart);

            // only need duration if single clip that needs cropping to end
            if(first == last && clipDuration != null)
            {
                clipDuration = String.format(Locale.US, "%.3f", ((job.getEndTimeStamp().getTime() - job.getStartTimeStamp().getTime()) / 1000.0));
                startTimeSpan.duration(clipDuration);
                // Copies the start time into the end span because the transcode loop applies the
                // end span last, replacing the start span on a single input.
                endTimeSpan.startTime(startTimeSpan.build().startTime());
            }
        }
        // With several clips, the last input gets only a duration, so it plays from its beginning
        // up to the job end.
        if(clipDuration != null)
        {
            if(endTimeSpan != null)
            {
                endTimeSpan.duration(clipDuration);
            }
        }
    }


    /**
     * Holds changeLock throughout and acts only on READY or ANALYSING jobs. A missing S3 object
     * ends in FileNotFoundException and an unknown job type in UnsupportedOperationException; both
     * reach the caller. Returns true when the stage stopped because the configuration was
     * changing.
     */
    public boolean performAnalysis(ComputerAnalysisProcess process) throws Throwable
    {
        synchronized(changeLock)
        {
            ComputerAnalysisJob job = process.getJob();
            job.getProgress().init();
            
            if(job.getState() == ComputerAnalysisJob.AnalysisState.READY || job.getState() == ComputerAnalysisJob.AnalysisState.ANALYSING)
            {
                LOG.info("Analyse Video");
                process.updateStatus("Analysing", 0);
    
                String analysisBucket = null;
                String videoForAnalysis = null;
    
                // Transcoded jobs are read from the single output file; otherwise only the first
                // raw video in the input prefix is analysed.
                if(job.getRequiresTranscoding())
                {
                    analysisBucket = config.getOutputBucket();
                    videoForAnalysis = getOutputFile(job);
                }
                else
                {
                    analysisBucket = config.getInputBucket();
                    videoForAnalysis = getInputPath(job) + job.getVideoFiles().get(0).getName();
                }

                // Checked before any processor is built, so a missing object fails fast with the
                // bucket and key in the message.
                if(!doesS3ObjectExist(analysisBucket, videoForAnalysis))
                {
                    LOG.error("performAnalysis: Missing: " + analysisBucket + " : " + videoForAnalysis);
                    throw new FileNotFoundException(analysisBucket + " : " + videoForAnalysis);
                }
                
                if(configChanging)
                {
                    return true;
                }
    
                AWSAnalysisProcessor processor = null;
                switch(job.getType())
                {
                    case PERSON_TRACKING:
                    case FULL_BODY_TRACKING:
                        // Person and full body tracking share one processor, which gets the
                        // Rekognition client, the topic ARN and the configured Rekognition role.
                        processor = new AWSPersonTrackingProcessor(this, rekognitionClient, analysisBucket, videoForAnalysis, topicArn, config.rekognitionRoleArn);
                        break;
    
                    case VULCAN_TRACKING:
                        // The Vulcan processor also gets the first video file and logic.
                        processor = new VulcanProcessor(this, analysisBucket, videoForAnalysis, job.getVideoFiles().get(0), logic);
                        break;
    
                    default:    
                        throw new UnsupportedOperationException("No processor for " + job.getType().name());
                }
                
                // Blocks this thread for the whole analysis; a result is expected to be stored on
                // the job.
                processor.run(process, job);
  
                // No result on a cancelled process leaves the job state untouched instead of
                // failing it.
                if(job.getAnalysisResult() != null)
                {
                    LOG.info("Analysed Video");
                    process.updateJobState(ComputerAnalysisJob.AnalysisState.SUCCEEDED);
                } 
                else if(!process.isCancelled())
                {
                    LOG.info("Failed Analysing Video : " + job.getErrorMessage());
                    process.fail(null, "Failed Analysing Video");
                }
            }
            return configChanging;
        }
    }


    /**
     * Example: output root "out" and signature S give "out/vm_transcoded/S/transcoded.mp4".
     */
    private String getOutputFile(ComputerAnalysisJob job)
    {
        return getOutputPath() + String.format(TRANSCODE_FORMAT, job.getSignature());
    }


    /**
     * Registering the latch lets updateConfig and shutdown reach it; each caller removes it in a
     * finally block once its wait ends.
     */
    CountDownLatchWithShutdown newCountDownLatch(int count)
    {
        CountDownLatchWithShutdown latch = new CountDownLatchWithShutdown(count);
        latches.add(latch);
        return latch;
    }


    /**
     * Deletes only objects whose job is missing from the database or is finished.
     */
    public void cleanupFinishedJobs() 
    {
        cleanupJobs(false);
    }

    /**
     * Deletes every object under both prefixes, whatever the state of its job.
     */
    public void cleanupAllJobs()
    {
        cleanupJobs(true);
    }


    /**
     * Does nothing unless init reports the service enabled. Both the all-jobs input prefix and the
     * output prefix are swept, and errors are logged instead of thrown.
     */
    public void cleanupJobs(boolean allJobs) 
    {
        if(init())
        {
            try
            {
                // input and output paths
                deleteResourcesFromS3(config.getInputBucket(), getInputPath(null), allJobs);
                deleteResourcesFromS3(config.getOutputBucket(), getOutputPath(), allJobs);            
            }
            catch(Throwable e)
            {
                LOG.error(e, "Error cleaning up S3 resources");
            }
        }
    }
   
    
    /**
     * Walks every page of keys under the prefix and reads the job signature from the
     * second-to-last path segment. Example: "root/vm_input/<uuid>/clip.mp4" gives <uuid>. A folder
     * that is not a UUID makes the object deleted; a UUID whose job is active keeps it.
     */
    private void deleteResourcesFromS3(String bucket, String path, boolean deleteAll)
    {
        if(s3Client == null)
        {
            LOG.info("S3Client not initialised for resource deletion.");
            return;
        }
        
        ListObjectsRequest.Builder request = ListObjectsRequest.builder()
                .bucket(bucket)
                .prefix(path);
        ListObjectsResponse objects = s3Client.listObjects(request.build()).join();
 
        Set<String> jobCache = new HashSet();
        while(true)
        {
            for(S3Object summary : objects.contents())
            {
                // Keys ending in "/" are folder markers and are never deleted here.
                if(summary.key().endsWith("/"))
                {
                    continue; // skip directories
                }
                
                String[] parts = summary.key().split("/");
                // Example: "vm_input/clip.mp4" has only two segments, so it is logged and kept
                // instead of being guessed at.
                if(parts.length < 3)
                {
                    // not enough parts to parse
                    LOG.error("Cannot determine job sig for S3 Object : " + summary.key());
                    continue;
                }
                String signature = parts[parts.length - 2]; // second last item
                UUID uuid = null;
                try
                {
                    uuid = UUID.fromString(signature);
                }
                catch(java.lang.IllegalArgumentException e)
                {
                    // not our UUID
                }

                boolean deleteObject = false;
                // Only finished signatures are cached, so later objects of that job skip the
                // database lookup; objects of active jobs are looked up again each time.
                if(uuid != null && !jobCache.contains(signature))
                {
                    try(PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
                    {
                        ComputerAnalysisJob job = ctxt.db.computerAnalysis.findWithSignature(uuid);
                        // A signature with no job record is deleted even when deleteAll is false.
                        if(deleteAll || job == null)
                        {
                            deleteObject = true;
                        }
                        else
                        {
                            switch(job.getState())
                            {
                                // SUCCEEDED, FAILED, CANCELLED and DELETED count as finished; any
                                // other state keeps the object.
                                case SUCCEEDED:
                                case FAILED:
                                case CANCELLED:
                                case DELETED:
                                    deleteObject = true;
                                    jobCache.add(signature);
                                    break;
                            }
                        }
                    }
                }
                else
                {
                    // Also reached for a signature already cached as finished, which is why
                    // deletion is the right outcome here too.
                    deleteObject = true; // not our UUID, or job already known to be finished
                }
    
                if(deleteObject)
                {
                    // Each delete is joined before the next key, so deletions happen one at a
                    // time.
                    s3Client.deleteObject(DeleteObjectRequest.builder().bucket(bucket).key(summary.key()).build()).join();
                    LOG.info("Deleted S3 Object : " + summary.key());
                }
            }
    
            // A truncated listing is continued from the marker with the same bucket and prefix
            // until the last page.
            if(objects.isTruncated())
            {
                request.marker(objects.nextMarker());
                objects = s3Client.listObjects(request.build()).join();
            } 
            else 
            {
                break;
            }
        }
    }


    /**
     * Sweeps only this job's input prefix and its output folder,
     * "root/vm_transcoded/<signature>/". With deleteAll false, objects stay unless the job is
     * missing from the database or finished; errors are logged with the signature.
     */
    public void deleteResourcesForJob(ComputerAnalysisJob job)
    {
        if(init())
        {
            try
            {
                // input path
                deleteResourcesFromS3(config.getInputBucket(),  getInputPath(job), false);
                // output file
                deleteResourcesFromS3(config.getOutputBucket(), getOutputPath() + job.getSignature() + "/", false);
            }
            catch(Throwable e)
            {
                LOG.error(e, "Error deleting job resources : " + job.getSignature());
            }
        }
    }
}
