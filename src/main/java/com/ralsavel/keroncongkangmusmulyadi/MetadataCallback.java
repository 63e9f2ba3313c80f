package com.ralsavel.keroncongkangmusmulyadi;

public interface MetadataCallback
{
    void onMetadata(Metadata metadata);
}
