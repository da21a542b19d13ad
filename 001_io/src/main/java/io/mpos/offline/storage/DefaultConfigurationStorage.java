/*
 * Persists one Configuration in a document store under the fixed key "configuration", converting
 * it to and from LocalConfigurationDto. Each public method returns at once, runs its store call on
 * a Bolts background thread, and reports to the caller's callback from that thread. A
 * StorageException is caught inside the background work and mapped to an MposError by toMposError.
 * Any other exception faults the task, and the chained ConfigurationContinuation then reports an
 * INTERNAL_INCONSISTENCY error. All three methods use the same key, so they act on one entry.
 */
package io.mpos.offline.storage;

import bolts.Continuation;
import bolts.Task;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.callback.ResultCallback;
import io.mpos.internal.persistence.DocumentStore;
import io.mpos.storage.Item;
import io.mpos.storage.ItemList;
import io.mpos.storage.StorageException;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.offline.ConfigurationDtoToConfigurationConverter;
import io.mpos.shared.offline.ConfigurationToConfigurationDtoConverter;
import io.mpos.shared.offline.dto.LocalConfigurationDto;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.provider.configuration.Configuration;

import java.util.concurrent.Callable;

public final class DefaultConfigurationStorage implements ConfigurationStorage {

    /**
     * Document channel holding the configuration entry; supplied by the caller and used for every
     * read and write.
     */
    private final DocumentStore<LocalConfigurationDto> store;
    private final ConfigurationToConfigurationDtoConverter toDtoConverter;
    private final ConfigurationDtoToConfigurationConverter fromDtoConverter;

    public DefaultConfigurationStorage(final DocumentStore<LocalConfigurationDto> store) {
        this.store = store;
        // One conversion helper is shared by both converters.
        DTOConversionHelper helper = new DTOConversionHelper();
        this.toDtoConverter = new ConfigurationToConfigurationDtoConverter(helper);
        this.fromDtoConverter = new ConfigurationDtoToConfigurationConverter(helper);
    }


    @Override
    public void saveConfiguration(final Configuration configuration, final ResultCallback<Void> callback) {
        Log.i("ConfigStorage", "setConfiguration");
        // Returns immediately; the conversion, the write and the callback run later on a
        // background thread.
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    LocalConfigurationDto configurationDto = toDtoConverter.createConfigurationDto(configuration);
                    Item<LocalConfigurationDto> item = new Item<>(configurationDto);
                    // Uses update under the fixed key, so repeated saves target the same single
                    // entry rather than adding new ones.
                    store.update("configuration", item);
                    // Reached only if the update did not throw; on a StorageException the catch
                    // reports failure instead.
                    callback.onSuccess(null);
                } catch (StorageException e) {
                    Log.d("ConfigStorage","insert failed:" + e.getMessage());
                    MposError err = DefaultConfigurationStorage.toMposError(DefaultConfigurationStorage.this, e);
                    callback.onFailure(err);
                }
                return null;
            }
        }).continueWith(new ConfigurationContinuation<>(callback));

    }


    @Override
    public void loadConfiguration(final ResultCallback<Configuration> callback) {
        Log.i("ConfigStorage", "getConfiguration");
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // Reads the entry under the same fixed key that saveConfiguration writes.
                    ItemList<LocalConfigurationDto> result = store.load("configuration");
                    // Only the first item is used; any further items returned for the key are
                    // ignored.
                    Item<LocalConfigurationDto> item = result.first();
                    LocalConfigurationDto value = item.getValue();
                    Configuration configuration = fromDtoConverter.createConfiguration(value);
                    callback.onSuccess(configuration);
                } catch (StorageException e) {
                    Log.d("ConfigStorage","insert failed:" + e.getMessage());
                    MposError err = DefaultConfigurationStorage.toMposError(DefaultConfigurationStorage.this, e);
                    callback.onFailure(err);
                }
                return null;
            }
        }).continueWith(new ConfigurationContinuation<>(callback));
    }

    @Override
    public void deleteConfiguration(final ResultCallback<Void> callback) {
        Log.i("ConfigStorage", "deleteConfiguration");

        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // Removes the entry under the same fixed key used by save and load.
                    store.delete("configuration");
                    callback.onSuccess(null);
                } catch (StorageException e) {
                    Log.d("ConfigStorage","delete failed:" + e.getMessage());
                    MposError err = DefaultConfigurationStorage.toMposError(DefaultConfigurationStorage.this, e);
                    callback.onFailure(err);
                }
                return null;
            }
        }).continueWith(new ConfigurationContinuation<>(callback));
    }

    /**
     * Maps a storage failure kind to an MposError: InvalidParameter becomes PARAMETER_INVALID and
     * DataNotFound becomes SDK_CONFIGURATION_MISSING, both keeping the exception message, while
     * the other listed kinds wrap the exception itself. Example: a load that fails with
     * DataNotFound reaches the callback as SDK_CONFIGURATION_MISSING.
     */
    private static MposError toMposError(DefaultConfigurationStorage store, StorageException error){
        switch (error.getKind()){
            case InvalidParameter:
                return new DefaultMposError(ErrorType.PARAMETER_INVALID, error.getMessage());
            case DataNotFound:
                return new DefaultMposError(ErrorType.SDK_CONFIGURATION_MISSING, error.getMessage());
            case InternalInconsistency:
            case UnknownError:
            case BadFormat:
            case CannotLockStorage: {
                return new DefaultMposError(error);
            }
        }
        // Covers any kind the switch does not list, wrapping the exception the same way as the
        // grouped cases.
        return new DefaultMposError(error);
    }

    /**
     * Chained after each background task to report failures that escaped the task's own catch
     * block.
     */
    final class ConfigurationContinuation<T> implements Continuation {

        private ResultCallback<T> callback;

        ConfigurationContinuation(ResultCallback<T> callback) {
            this.callback = callback;
        }

        @Override
        public Object then(Task task) {
            // A task that completed normally has already reported from inside call(), so nothing
            // more is done here.
            if (task.isCancelled() || task.isFaulted()) {
                final DefaultMposError err = new DefaultMposError(ErrorType.INTERNAL_INCONSISTENCY, "Configuration storage error:" + task.getError());
                // Attaches the original exception so its cause travels with the error, not only
                // its text in the message.
                err.add(task.getError());
                callback.onFailure(err);
            }
            return null;
        }
    }
}
