package com.albenex.pss.manager.logic.filestore;

import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.filesystem.FileContainer;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.FileSpaceEncryptionKey;
import com.albenex.pss.manager.util.AwsHelper;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;
import com.albenex.pss.util.http.HttpUtil;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.storage.HttpStorageOptions;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpClientTransport;
import org.eclipse.jetty.client.http.HttpClientTransportOverHTTP;
import org.eclipse.jetty.io.ClientConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.InstanceProfileCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.transfer.s3.S3TransferManager;
import software.amazon.awssdk.utils.StringInputStream;

/**
 * A factory for creating FileStoreDrivers.
 */
public class FileStoreDriverFactoryImpl implements FileStoreDriverFactory
{
  /**
   * Shared logger, also used by S3ClientRecord for client lifecycle messages.
   */
  private static final Log LOG = Log.makeLog();

  /**
   * No-op listener used when createDriver is passed null, so drivers never need to null-check it.
   */
  private static final FileStoreAsyncErrorListener NULL_LISTENER = (d,ex,s) -> {};

  /**
   * Created lazily and shared by every S3, Azure, GCP and grid driver; guarded by this object's
   * monitor.
   */
  private HttpClient httpClient;
  private FileStoreTempDir tmpDir;
  /**
   * S3 clients cached by endpoint, key and secret so file spaces on the same account share one
   * client set. Guarded by this.
   */
  private HashMap<String, S3ClientRecord> s3Clients = new HashMap<>();
  private ScheduledExecutorService executorService;
  private Logic logic;
  private InitSettings initSettings;
  private File tmpDirFile;
  /**
   * Once set, every lazy getter throws instead of creating new clients.
   */
  private boolean closed;

  public FileStoreDriverFactoryImpl(ScheduledExecutorService executorService, Logic logic, InitSettings initSettings, File tmpDir)
  {
    this.executorService = executorService;
    this.logic = logic;
    this.initSettings = initSettings;
    this.tmpDirFile = tmpDir;
  }

  /**
   * Get the executor service
   */
  @Override
  public ExecutorService getExecutorService()
  {
    return executorService;
  }

  /**
   * Remove any S3 clients that don't have file spaces
   */
  public void garbageS3clients(Collection<FileSpace> liveFilespaces)
  {
    // Keys for every live, active S3 file space. A file space whose settings are incomplete yields
    // null and is dropped, so its cached client is removed too.
    Set<String> validS3keys = liveFilespaces.stream()
      .filter(fs -> !fs.isDeleted() && fs.isActive() && fs.getFileContainer() != null && fs.getFileContainer().getType() == FileContainer.FileContainerType.OBJECT_STORE_S3)
      .map(fs -> {
        try
        {
          return getS3ClientKey(createS3ConnectionParams(new FileStoreDriverSettings(fs, false)));
        }
        catch (IOException e)
        {
          return null;
        }
      })
      .filter(key -> key != null)
      .distinct()
      .collect(Collectors.toSet());

    // Only the map changes under the lock; records are collected here and shut down afterwards.
    List<S3ClientRecord> deadClients = new ArrayList<>();
    synchronized (this)
    {
      HashSet<String> deleteKeys = new HashSet<>(s3Clients.keySet());
      deleteKeys.removeAll(validS3keys);
      for (String deleteKey : deleteKeys)
      {
        deadClients.add(s3Clients.remove(deleteKey));
      }
    }

    // Shutdown dead clients outside lock to prevent blocking
    deadClients.forEach(c -> c.shutdown());
  }

  /**
   * Close the HTTP client, the executor and the S3 clients.
   */
  public synchronized void close()
  {
    // Set first so later getters refuse to recreate clients. Drivers already handed out keep
    // references to objects shut down below.
    closed = true;
    if (httpClient != null)
    {
      try
      {
        // destroy() still runs even if stop() fails, so the client is always discarded.
        httpClient.stop();
      }
      catch (Exception ex)
      {
        // Ignore this, we're in a bad state already
      }
      httpClient.destroy();
      httpClient = null;
    }

    if (executorService != null)
    {
      // Interrupts running tasks; the executor passed in is owned by this factory after
      // construction.
      executorService.shutdownNow();
      executorService = null;
    }

    for (S3ClientRecord c : s3Clients.values())
    {
      c.shutdown();
    }
    s3Clients.clear();
  }

  /**
   * Create a filestore driver given a model settings object.
   * 
   * @param settings Settings required to configure the driver.
   * @param listener Listener for errors, or null for none.
   * @return The initialized driver.
   * @throws IOException if the driver cannot be created.
   */
  @Override
  public FileStoreDriver createDriver(FileStoreDriverSettings settings, FileStoreAsyncErrorListener listener) throws IOException
  {
    // A null listener is replaced with the no-op listener.
    if (listener == null)
    {
      listener = NULL_LISTENER;
    }

    // TODO: make configurable?
    int writeBufferSize = 32 * 1024; // Bytes
    // Cleared only for grid stores; every other type may be wrapped in an encrypting driver.
    boolean addDecryptWrapper = true;

    FileStoreDriver driver;
    switch (settings.cType)
    {
    case OBJECT_STORE_S3:
      // Configure S3 adapter
      S3ConnectionParams c = createS3ConnectionParams(settings);
      // The request factory takes instance credentials when the parameters say so, matching the
      // provider chosen in getS3Client.
      S3RequestFactory factory = (c.useAwsSystemCredentials() ? 
          new S3RequestFactory(getHttpClient(), c, InstanceProfileCredentialsProvider.create()) :
            new S3RequestFactory(getHttpClient(), c));

      // Reuses a cached client record when one exists for the same endpoint, key and secret.
      S3ClientRecord clientRecord = getS3Client(c);
      // A new transfer manager is built per driver over the shared async client.
      driver = new FileStoreS3Driver(getTempDir(), listener, factory, clientRecord.clientExecutor,
          writeBufferSize, new S3ClientWrapper(clientRecord.client), c,
          S3TransferManager.builder().s3Client(clientRecord.asyncClient).build(),
          shouldVerifyFileCopy(initSettings.getFileCopyVerifyObjectStorageEnabled(),
          initSettings.getFileCopyVerifyNonSSLEnabled(), c.useSsl),
          new AwsHelper());
      break;

    // The Azure container client is built new for each driver and is not cached.
    case BLOB_STORE_AZURE:
      AzureConnectionParams connParams = createAzureConnectionParams(settings);
      AzureRequestFactory requestFactory = new AzureRequestFactory(getHttpClient(), connParams);
      driver = new FileStoreAzureDriver(getTempDir(), listener, executorService, writeBufferSize,
          getAzureContainerClient(connParams), connParams, requestFactory,
          shouldVerifyFileCopy(initSettings.getFileCopyVerifyObjectStorageEnabled(),
          initSettings.getFileCopyVerifyNonSSLEnabled(), connParams.useSsl));
      break;

    // GCP copy checks always pass usesSsl as true, so the non-SSL override never applies.
    case OBJECT_STORE_GCP:
      GcpConnectionParams gcpConnParams = createGcpConnectionParams(settings);
      Storage gcpStorage = getGcpStorageClient(gcpConnParams);
      GcpRequestFactory gcpRequestFactory = new GcpRequestFactory(getHttpClient(), gcpConnParams);
      driver = new FileStoreGcpDriver(getTempDir(), listener, gcpRequestFactory,
          executorService, writeBufferSize, gcpStorage, gcpConnParams,
          shouldVerifyFileCopy(initSettings.getFileCopyVerifyObjectStorageEnabled(),
          initSettings.getFileCopyVerifyNonSSLEnabled(), true));
      break;

    // Grid stores are identified by file space id; see FileStoreDriverSettings.
    case GRID:
      driver = new FileStoreGridDriver(getHttpClient(), logic.gridLogic().getWorkerConfig(), settings.path, writeBufferSize);
      // Already encrypted
      addDecryptWrapper = false;
      break;

    // With no init settings, block storage copies are verified.
    case STANDARD_FILE_SYSTEM:
      driver = new FileStoreFileSystemDriver(new File(settings.path), executorService, writeBufferSize,
          shouldVerifyFileCopy((initSettings == null) || initSettings.getFileCopyVerifyBlockStorageEnabled(), false, false));
      break;

    case EMPTY_CONTAINER:
      driver = new FileStoreEmptyFileDriver(new File(settings.path), executorService, writeBufferSize);
      break;

    case NULL_CONTAINER:
      driver = new FileStoreNullDriver();
      break;

    default:
      throw new IOException("Unknown file container type");
    }

    // The encrypting wrapper goes outside the raw driver, so init() runs through the wrapper.
    if (addDecryptWrapper)
    {
      // Key data is decrypted with the key encryptor only when stored keys are encrypted.
      driver = createEncryptedDriverIfRequired(driver, settings.encryptionKey, (logic.fileStorageLogic() != null && logic.fileStorageLogic().usesEncryptedKeys()) ? Optional.of(logic.getKeyEncryptor()) : Optional.empty());
    }
    // A driver whose init() throws is not disposed here.
    driver.init();
    return driver;
  }

  /**
   * Create an encrypting driver if required.
   * 
   * @param driver Driver to wrap.
   * @param encryptionKey Encryption key of the file space, or null.
   * @param keyEncryptor Encryptor used to decrypt the key data, if present.
   * @return The wrapped driver, or the given driver if no encryption is needed.
   * @throws IOException if the key cannot be used.
   */
  public static FileStoreDriver createEncryptedDriverIfRequired(FileStoreDriver driver, FileSpaceEncryptionKey encryptionKey, Optional<KeyEncryptor> keyEncryptor) throws IOException
  {
    // No key, or a key with no type, means the driver is returned unwrapped.
    if (encryptionKey != null && encryptionKey.getKeyType() != null)
    {
      switch (encryptionKey.getKeyType())
      {
      case AES:
        try
        {
          // Checked key and decryption failures are wrapped into IOException so callers deal with
          // one exception type.
          byte[] keyData = keyEncryptor.isPresent() ? encryptionKey.getKeyData(keyEncryptor.get()) : encryptionKey.getKeyData();
          driver = new AesEncryptingFileStoreDriver(driver, keyData);
        }
        catch (KeyInvalidException | EncryptionKeyException | DecryptionFailureException e)
        {
          throw new IOException(e);
        }
        break;

      default:
        throw new IOException("Unknown key type " + encryptionKey.getKeyType());
      }
    }
    return driver;
  }

  /**
   * Get the lazily created HTTP client.
   * 
   * @return The started HTTP client.
   * @throws IOException if the factory is closed or the client cannot be started.
   */
  private synchronized HttpClient getHttpClient() throws IOException
  {
    // Never creates a client after close(), so close() cannot miss one.
    if (closed)
    {
      throw new IOException("Filestore has been shutdown");
    }

    if (httpClient == null)
    {
      try
      {
        // The same S3 connection settings apply to every HTTP service sharing this client.
        SslContextFactory.Client sslContextFactory = HttpUtil.createClientSslContextFactory();
        ClientConnector clientConnector = new ClientConnector();
        clientConnector.setSelectors(initSettings.getS3clientSelectors());
        clientConnector.setSslContextFactory(sslContextFactory);
        HttpClientTransport transport = new HttpClientTransportOverHTTP(clientConnector);
        httpClient = new HttpClient(transport);
        // Redirects are not followed.
        httpClient.setFollowRedirects(false);
        // Time out abandoned connections.
        httpClient.setIdleTimeout(initSettings.getS3clientIdleTimeout());
        httpClient.setMaxConnectionsPerDestination(initSettings.getS3clientMaxConnectionsPerDestination());
        httpClient.setMaxRequestsQueuedPerDestination(initSettings.getS3clientMaxRequestsQueuedPerDestination());
        httpClient.start();
      }
      catch (Exception e)
      {
        // A failed start leaves the field null so the next call tries again instead of returning a
        // half-built client.
        httpClient = null;
        throw new IOException("Cannot start HTTP client", e);
      }
    }
    return httpClient;
  }

  /**
   * Lazy creation of a file store temp dir
   * 
   * @return The temp dir.
   * @throws IOException if the temp dir cannot be created.
   */
  private synchronized FileStoreTempDir getTempDir() throws IOException
  {
    // Created on first use and shared by every driver.
    if (tmpDir == null)
    {
      tmpDir = new FileStoreTempDir(tmpDirFile);
    }
    return tmpDir;
  }

  /**
   * Create S3 connection parameters from the settings, checking everything is set.
   * 
   * @param settings Driver settings.
   * @return The connection parameters.
   * @throws IOException if a required property is not set.
   */
  private S3ConnectionParams createS3ConnectionParams(FileStoreDriverSettings settings) throws IOException
  {
    // Checks only for null; empty strings pass and go to S3ConnectionParams.create unchanged.
    if (settings.cKey == null)
    {
      throw new IOException("'s3key' property not set on S3 file container.");
    }
    if (settings.cSecret == null)
    {
      throw new IOException("'s3secret' property not set on S3 file container.");
    }
    if (settings.cEndpoint == null)
    {
      throw new IOException("'s3endpoint' property not set on S3 file container.");
    }
    if (settings.cBucketName == null)
    {
      throw new IOException("'s3bucketName' property not set on S3 file container.");
    }

    // Bucket path becomes the key prefix; the checksum type is used only for S3.
    return S3ConnectionParams.create(settings.cHttps, settings.cEndpoint, settings.cBucketName, settings.path,
        settings.cKey, settings.cSecret, settings.cChecksumType);
  }

  /**
   * Create Azure connection parameters from the settings, checking everything is set.
   * 
   * @param settings Driver settings.
   * @return The connection parameters.
   * @throws IOException if a required property is not set.
   */
  private AzureConnectionParams createAzureConnectionParams(FileStoreDriverSettings settings) throws IOException
  {
    // Same null-only checks as S3; the messages use the generic property names.
    if (settings.cKey == null)
    {
      throw new IOException("'key' property not set on Azure file container.");
    }
    if (settings.cSecret == null)
    {
      throw new IOException("'secret' property not set on Azure file container.");
    }
    if (settings.cEndpoint == null)
    {
      throw new IOException("'endpoint' property not set on Azure file container.");
    }
    if (settings.cBucketName == null)
    {
      throw new IOException("'bucketName' property not set on Azure file container.");
    }

    return AzureConnectionParams.create(settings.cHttps, settings.cEndpoint, settings.cBucketName, settings.path,
        settings.cKey, settings.cSecret);
  }

  /**
   * Create a container client.
   * 
   * @param connParams Azure connection parameters.
   * @return The container client.
   * @throws IOException if the factory has been closed.
   */
  private FileStoreAzureDriver.IContainerClient getAzureContainerClient(AzureConnectionParams connParams) throws IOException
  {
    // Unlike the other getters this is not synchronized, so the closed flag is read without a
    // lock.
    if (closed)
    {
      throw new IOException("Filestore has been shutdown");
    }

    // Key and secret are used as the shared-key account name and key.
    StorageSharedKeyCredential credentials = new StorageSharedKeyCredential(connParams.accountKey, connParams.accountSecret);
    BlobServiceClient storageClient = new BlobServiceClientBuilder().endpoint(connParams.endpointUrl).credential(credentials).buildClient();
    return new FileStoreAzureDriver.ContainerClientImpl(storageClient.getBlobContainerClient(connParams.containerName), initSettings);
  }

  /**
   * Check global settings and local flags to decide whether to verify file copy operations.
   * 
   * @param verifyByDefault Whether to verify by default
   * @param forceVerifyNonSsl Whether to force verification for non-SSL connections
   * @param usesSsl Whether the connections are over SSL
   * @return Whether to verify file copies
   */
  private boolean shouldVerifyFileCopy(boolean verifyByDefault, boolean forceVerifyNonSsl, boolean usesSsl)
  {
    // A true global default wins. Otherwise only non-SSL connections with the override set are
    // verified: verify(false, true, false) gives true and verify(false, true, true) gives false.
    if (verifyByDefault)
    {
      return true;
    }
    return (usesSsl) ? false : forceVerifyNonSsl;
  }

  private GcpConnectionParams createGcpConnectionParams(FileStoreDriverSettings settings) throws IOException
  {
    // Unlike S3 and Azure, an empty secret is also rejected; the key may be null.
    if (StringUtil.isEmpty(settings.cSecret))
    {
      throw new IOException("'secret' property must be set on GCP file container.");
    }
    if (!GcpConnectionConfig.isValid(settings.cEndpoint))
    {
      throw new IOException("'endpoint' property not valid on GCP file container.");
    }
    if (settings.cBucketName == null)
    {
      throw new IOException("'bucketName' property not set on GCP file container.");
    }

    return GcpConnectionParams.create(settings.cEndpoint, settings.cBucketName, settings.path,
        settings.cKey, settings.cSecret);
  }

  /**
   * Create a new storage client.
   * 
   * @param connParams GCP connection parameters.
   * @return The storage client.
   * @throws IOException if the factory has been closed or the credentials cannot be read.
   */
  private synchronized Storage getGcpStorageClient(GcpConnectionParams connParams) throws IOException
  {
    // Configure GCP storage class
    if (closed)
    {
      throw new IOException("Filestore has been shutdown");
    }

    Storage storage;
    // System credentials use the default credential lookup; otherwise the secret is read as
    // service-account JSON.
    if (connParams.useGcpSystemCredentials())
    {
      storage = HttpStorageOptions.newBuilder().setHost(connParams.endpointUrl).setProjectId(connParams.projectId).build().getService();
    }
    else
    {
      // A malformed secret fails here with IOException.
      storage = StorageOptions.newBuilder()
          .setCredentials(ServiceAccountCredentials.fromStream(new StringInputStream(connParams.apiSecret)))
          .setProjectId(connParams.projectId)
          .setHost(connParams.endpointUrl)
          .build().getService();
    }
    return storage;
  }

  /**
   * The secret is part of the key so a rotated secret gets a new client; the "!" joins the parts.
   */
  private String getS3ClientKey(S3ConnectionParams c)
  {
    // Key for the S3 client. Unlikely to collide, but should suffice.
    return c.endpointUrl + "!" + c.apiKey + "!" + c.apiSecret;
  }

  /**
   * Lazy create S3 clients.
   * 
   * @param c S3 connection parameters.
   * @return The cached or newly created client record.
   * @throws IOException if the factory has been closed.
   */
  private synchronized S3ClientRecord getS3Client(S3ConnectionParams c) throws IOException
  {
    if (closed)
    {
      throw new IOException("Filestore has been shutdown");
    }

    String hashKey = getS3ClientKey(c);
    S3ClientRecord client = s3Clients.get(hashKey);
    // Clients are built under the lock, so concurrent first requests for one account create only
    // one set.
    if (client == null)
    {
      AwsCredentialsProvider provider;
      if (c.useAwsSystemCredentials())
      {
        // Uses instance metadata
        provider = InstanceProfileCredentialsProvider.create();
      }
      else
      {
        provider = StaticCredentialsProvider.create(AwsBasicCredentials.create(c.apiKey, c.apiSecret));
      }

      // Log description holds the endpoint and key only, never the secret.
      String description = c.endpointUrl + "/" + c.apiKey;
      LOG.info("Creating S3 client for %s", description);

      // Configure an apache http client with similar values
      ApacheHttpClient.Builder httpClientBuilder = ApacheHttpClient.builder()
          .maxConnections(initSettings.getS3clientMaxConnectionsPerDestination())
          .connectionMaxIdleTime(Duration.ofMillis(initSettings.getS3clientIdleTimeout()));

      // Sync and async clients use the same credentials, endpoint and region.
      S3Client s3Client = S3Client.builder()
          .credentialsProvider(provider)
          .endpointOverride(URI.create(c.endpointUrl))
          .region(Region.of(c.region))
          .httpClientBuilder(httpClientBuilder)
          .build();

      // Create an async client, it's more complicated.
      S3AsyncClient s3AsyncClient = S3AsyncClient.crtBuilder()
          .credentialsProvider(provider)
          .endpointOverride(URI.create(c.endpointUrl))
          .region(Region.of(c.region))
          .build();

      // Read and write both might be live at the same time, so we have some threads
      ScheduledExecutorService clientExecutor = Executors.newScheduledThreadPool(4, new ThreadUtil.NamedThreadFactory(new ThreadUtil.FixedThreadNamer("s3-media-pool", true), true, 0L));

      // Cache the clients
      client = new S3ClientRecord(description, s3Client, s3AsyncClient, clientExecutor);
      // Stays cached until garbageS3clients or close removes it.
      s3Clients.put(hashKey, client);
    }
    return client;
  }

  /**
   * Holds a number of clients.
   */
  private static class S3ClientRecord
  {
    /**
     * One endpoint's sync client, async client and executor, shut down together.
     */
    String description;
    S3Client client;
    S3AsyncClient asyncClient;
    ScheduledExecutorService clientExecutor;

    private S3ClientRecord(String description, S3Client client, S3AsyncClient asyncClient, ScheduledExecutorService clientExecutor)
    {
      this.description = description;
      this.client = client;
      this.asyncClient = asyncClient;
      this.clientExecutor = clientExecutor;
    }

    /**
     * The executor is stopped even if closing a client throws.
     */
    void shutdown()
    {
      try
      {
        LOG.info("Shutting down S3 client for %s", this.description);
        client.close();
        asyncClient.close();
      }
      finally
      {
        if (clientExecutor != null)
        {
          clientExecutor.shutdownNow();
        }
      }
    }
  }
}
