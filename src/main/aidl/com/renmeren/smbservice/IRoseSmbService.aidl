// Interface of the SMB search service (another app, com.renmeren.smbservice/.SmbSearchService).
package com.renmeren.smbservice;

interface IRoseSmbService {
    String getSmbDirSearch(String path, String id, String pw);
}
