package com.briridor.virtuososdk.client;

/**
 * The download service.
 */
public interface IService {
    /** Told when the service connects and disconnects. */
    interface IConnectionObserver {
        void connected();

        void disconnected();
    }

    boolean bind();

    void unbind();

    boolean isBound();

    /** The engine status (Common.EngineStatus). */
    int getStatus() throws ServiceException;

    double getCurrentThroughput() throws ServiceException;

    double getOverallThroughput() throws ServiceException;

    double getWindowedThroughput() throws ServiceException;

    void pauseDownloads() throws ServiceException;

    void resumeDownloads() throws ServiceException;

    void setConnectionObserver(IConnectionObserver obs);
}
