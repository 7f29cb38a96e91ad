#!/usr/sbin/dtrace -qZCs
/* Dtrace/Csa start */
/* Predicate: (pid == 42) */
/* fullcsa: no */
/* douserlevel: no */
/* doexecname: no */
/* doinitialstack: no */
/* allsyscall: no */
/* Tracing: ufs_read */
/* Tracing: uiomove */
/* Dtrace/Csa end */

BEGIN{elapse=0}
profile:::tick-100ms{elapse++}
profile:::tick-100ms/elapse>$1/{exit(0);}

fbt::ufs_read:entry,
fbt::uiomove:entry
/(pid == 42)/
{
self->tdepth++;
printf(" %d %d %s:%s %u 0x%llX %d %d \n",
	cpu,
	0,
	probefunc, probename,
	timestamp,
	(long long) curthread,
	pid,
	tid);
}

fbt::ufs_read:return,
fbt::uiomove:return
/(pid == 42)/
{
self->tdepth--; self->tdepth = self->tdepth<0?0:self->tdepth;
printf(" %d %d %s:%s %u 0x%llX %d %d \n",
	cpu,
	0,
	probefunc, probename,
	timestamp,
	(long long) curthread,
	pid,
	tid);
}
