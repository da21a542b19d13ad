/*
 * Stores one Configuration under the fixed record key "configuration". It converts the
 * Configuration to a LocalConfigurationDto on save, back on load, and can delete it. Each
 * operation runs on a bolts background task and reports through the given ResultCallback, so
 * callbacks run on a background thread rather than the caller's. toMposError translates storage
 * failures into MposError.
 */
package io.mpos.emv.storage;

import bolts.Task;

import io.mpos.internal.callback.ResultCallback;
import io.mpos.network.sydatra.support.FailureContinuation;
import io.mpos.emv.persistence.Record;
import io.mpos.emv.persistence.RecordStore;
import io.mpos.emv.persistence.StorageException;
import io.mpos.emv.persistence.StorageResult;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.offline.ConfigurationDtoToConfigurationConverter;
import io.mpos.shared.offline.ConfigurationToConfigurationDtoConverter;
import io.mpos.shared.offline.dto.LocalConfigurationDto;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.provider.configuration.Configuration;

import java.util.concurrent.Callable;

public class ConfigurationStorage implements io.mpos.offline.storage.ConfigurationStorage {

    private final RecordStore<LocalConfigurationDto> database;
    private final ConfigurationToConfigurationDtoConverter configurationToDto;
    private final ConfigurationDtoToConfigurationConverter dtoToConfiguration;

    public ConfigurationStorage(RecordStore<LocalConfigurationDto> database) {
        this.database = database;

        // One DTOConversionHelper is shared by both converters, so saving and loading use the same
        // conversion helper.
        DTOConversionHelper dtoHelper = new DTOConversionHelper();
        this.configurationToDto = new ConfigurationToConfigurationDtoConverter(dtoHelper);
        this.dtoToConfiguration = new ConfigurationDtoToConfigurationConverter(dtoHelper);
    }

    @Override
    public void saveConfiguration(final Configuration configuration, final ResultCallback<Void> callback) {
        Log.i("ConfigStorage", "setConfiguration");
        // Bolts runs the continuation after the task finishes, whether it returned or threw.
        // Exceptions other than StorageException, such as an unchecked exception from the
        // converter, are not caught in the try block and reach that continuation with the same
        // callback.
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    LocalConfigurationDto dto = configurationToDto.createConfigurationDto(configuration);
                    Record<LocalConfigurationDto> record = new Record<>(dto);
                    // Writes with save on the fixed key, the same key that loadConfiguration reads
                    // and deleteConfiguration removes.
                    database.save("configuration", record);
                    // Reached only after conversion and the store call both return without
                    // throwing.
                    callback.onSuccess(null);
                } catch (StorageException e) {
                    Log.d("ConfigStorage", "insert failed:" + e.getMessage());
                    MposError error = toMposError(e);
                    callback.onFailure(error);
                }
                return null;
            }
        }).continueWith(FailureContinuation.<Void>forCallback("Set configuration", callback));
    }

    @Override
    public void loadConfiguration(final ResultCallback<Configuration> callback) {
        Log.i("ConfigStorage", "getConfiguration");
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    StorageResult<LocalConfigurationDto> result = database.get("configuration");
                    // Converts the stored DTO back into a Configuration before reporting it; if
                    // that conversion throws an unchecked exception, onSuccess is skipped and the
                    // exception goes to the continuation.
                    Configuration configuration = dtoToConfiguration.createConfiguration(result.getRecord().getValue());
                    callback.onSuccess(configuration);
                } catch (StorageException e) {
                    Log.d("ConfigStorage", "insert failed:" + e.getMessage());
                    MposError error = toMposError(e);
                    callback.onFailure(error);
                }
                return null;
            }
        }).continueWith(FailureContinuation.<Void>forCallback("Get configuration", callback));
    }

    @Override
    public void deleteConfiguration(final ResultCallback<Void> callback) {
        Log.i("ConfigStorage", "deleteConfiguration");
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    database.delete("configuration");
                    callback.onSuccess(null);
                } catch (StorageException e) {
                    Log.d("ConfigStorage", "delete failed:" + e.getMessage());
                    MposError error = toMposError(e);
                    callback.onFailure(error);
                }
                return null;
            }
        }).continueWith(FailureContinuation.<Void>forCallback("Delete configuration", callback));
    }

    /**
     * Only INVALID_PARAMETER and NOT_FOUND get specific error types. Every other result, including
     * the named insert, read, update and delete failures, falls through to a DefaultMposError
     * built from the exception itself.
     */
    private MposError toMposError(StorageException e) {
        switch (e.getResult()) {
            case INVALID_PARAMETER:
                return new DefaultMposError(ErrorType.PARAMETER_INVALID, e.getMessage());
            case NOT_FOUND:
                // With a single fixed key, a missing record means no configuration is stored, so
                // it is reported as SDK_CONFIGURATION_MISSING with the store's message.
                return new DefaultMposError(ErrorType.SDK_CONFIGURATION_MISSING, e.getMessage());
            case INSERT_FAILED:
            case READ_FAILED:
            case UPDATE_FAILED:
            case DELETE_FAILED:
            default:
                return new DefaultMposError(e);
        }
    }
}
