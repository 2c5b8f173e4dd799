package com.briridor.virtuososdk.manager;

import android.content.Context;

import com.briridor.common.repository.interfaces.IEventRepository;
import com.briridor.virtuososdk.internal.interfaces.IFileManager;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * The files of downloaded assets (the workers that use it come with the downloads).
 */
@Singleton
public class FileManager implements IFileManager {
    private final Context context;
    private final String authority;

    @Inject
    public FileManager(@Named("ApplicationContext") Context context, @Named("AppAuthority") String authority, IEventRepository eventRepository) {
        this.context = context;
        this.authority = authority;
    }
}
