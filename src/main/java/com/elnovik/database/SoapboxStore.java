/*
 * Persistence for per-entry soapbox metadata: an observable of the stored rows, and Completable
 * writes for status, voted option and read token.
 */
package com.elnovik.database;

import com.elnovik.model.SoapboxMetadata;

import io.reactivex.Completable;
import io.reactivex.Observable;

import java.util.List;

public interface SoapboxStore {
    Observable<List<SoapboxMetadata>> getMetadatas();

    Completable setStatus(long id, int type, int status);

    Completable setVotedOption(SoapboxMetadata metadata);

    Completable setReadToken(SoapboxMetadata metadata);
}
