package com.br.tallania.entity;

/**
 * A picture message: url and urlThumb point at the storage server, or at the local file once it
 * is on this device. started, finished, failed and progress follow its upload or download.
 */
public class MessageTypeImage extends MessageChat {

    private String url;
    private String urlThumb;
    private long size;
    private int progress;
    private boolean started;
    private boolean finished;
    private boolean failed;

    public MessageTypeImage(String message, boolean mine) {
        super(message, mine);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrlThumb() {
        return urlThumb;
    }

    public void setUrlThumb(String urlThumb) {
        this.urlThumb = urlThumb;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }
}
