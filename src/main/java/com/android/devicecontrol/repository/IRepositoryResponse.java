package com.android.devicecontrol.repository;

import com.brimevia.services.newapiretrofit.models.Error;

/**
 * The answer of a Repository call: onSuccess with the value the backend sent, or onError with the
 * backend's error, which is null when no answer came at all.
 */
public interface IRepositoryResponse {

    void onSuccess(Object value);

    void onError(Error error);
}
